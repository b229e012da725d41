/*
 * Keeps the app's defined variables in a name-keyed map and fills their current values from the
 * API, or from per-user SharedPreferences when the API load fails. A state listener drives the
 * flow: session initialization starts the value load and the fetch of upcoming variable groups,
 * and stopping writes every value back to the cache. Variables must be defined before values load,
 * since only defined names are read from the response or the cache. Upcoming and active variable
 * groups go to the schedulable content controller, and activating or ending a group reloads values
 * from the API.
 */
package io.userwise.userwise_sdk.variables

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import org.json.JSONArray
import org.json.JSONObject

internal const val MODULE_NAME = "VariablesModule"

internal const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_variables_"

/**
 * Variables module for the UserWise SDK.
 */
class VariablesModule internal constructor(private val userWise: UserWise, sessionData: SessionData) : Module {
	override val moduleName = MODULE_NAME

	/**
	 * Keyed by variable name, and defineVariable refuses a second entry with the same name.
	 */
	private var variables: HashMap<String, Variable> = HashMap()
	private val apiRequestor: APIRequestor
	/**
	 * Set by the first cache read and cleared on a start without an initialized session, so
	 * repeated API failures read the cache only once per such start.
	 */
	private var hasCacheBeenLoaded = false

	init {
		apiRequestor = APIRequestor(sessionData)

		userWise.addStateListener(object : UserWiseStateListener {
			override fun onStart(sessionInitialized: Boolean) {
				if (!sessionInitialized) {
					hasCacheBeenLoaded = false
				}
			}

			override fun onSessionInitialized(sessionId: String) {
				// load variables data from the API
				loadVariablesFromAPI()
				// load scheduled variable groups from the API
				loadUpcomingVariableGroupsFromAPI()
			}

			override fun onStop() {
				commitToCache()
			}
		})
	}


	var variableListener: VariablesEventListener? = null

	fun getAllVariables(): List<Variable> {
		return variables.values.toList()
	}

	/**
	 * Unchecked cast: the result is null when the name is unknown or the stored variable is not a
	 * T.
	 */
	fun <T : Variable> getVariableDefinition(name: String): T? {
		return variables[name] as? T
	}

	/**
	 * Stops at the first duplicate name by throwing, and variables earlier in the array stay
	 * defined.
	 */
	fun defineVariables(variables: Array<Variable>) {
		variables.forEach { defineVariable(it) }
	}

	fun defineVariable(variable: Variable): Variable {
		if (variables[variable.name] != null) {
			throw VariableRedefinitionException("A variable named ${variable.name} has already been defined.")
		}
		variables[variable.name] = variable
		return variable
	}

	private fun loadVariablesFromAPI() {
		// Successful data replaces the values; on an error or missing data the cache is read only
		// if it has not been read yet.
		apiRequestor.getCurrentVariables { apiResponse ->
			if (!apiResponse.isError && apiResponse.data != null) setVariablesFromAPI(
				apiResponse.data
			)
			else if (!hasCacheBeenLoaded) setVariablesFromCache()
		}
	}

	private fun loadUpcomingVariableGroupsFromAPI() {
		apiRequestor.getUpcomingVariableGroups { apiResponse ->
			if (!apiResponse.isError && apiResponse.data != null) {
				// A missing array counts as empty, and entries that are not objects or that
				// fromJSONObject rejects are skipped.
				val variableGroupsData = apiResponse.data.optJSONArray("variable_groups") ?: JSONArray()
				for (i in 0 until variableGroupsData.length()) {
					variableGroupsData.optJSONObject(i)?.let { json ->
						VariableGroup.fromJSONObject(json)?.let {
							addVariableGroupAsUpcoming(it)
						}
					}
				}
			}
		}
	}

	private fun setVariablesFromAPI(data: JSONObject) {
		val notYetSetVariables: ArrayList<Variable> = ArrayList()
		variables.forEach {
			// Resetting to the default first means a name absent from the response ends with its
			// default value, not a stale one.
			it.value.currentValue = it.value.defaultValue
			// Names missing from the response are collected and sent to the API as new
			// definitions.
			if (!data.has(it.value.name)) {
				notYetSetVariables.add(it.value)
			} else {
				it.value.currentValue = when (it.value.type) {
					VariableType.STRING -> data.optString(it.value.name)
					// optInt gives 0 when the value cannot be read as a number.
					VariableType.INTEGER -> data.optInt(it.value.name)
					// optDouble gives NaN when the value cannot be read as a number, and NaN then
					// becomes a float NaN.
					VariableType.FLOAT -> data.optDouble(it.value.name).toFloat()
					VariableType.BOOLEAN -> data.optBoolean(it.value.name)
					VariableType.FILE -> data.optString(it.value.name)
					VariableType.DATETIME -> {
						val dataStr = data.optString(it.value.name)
						// An empty or missing string yields null instead of being parsed.
						if (dataStr.isEmpty()) null else DateTimeUtils.dateFromISO8601(dataStr)
					}
				}
			}
		}
		if (notYetSetVariables.size > 0) {
			// report variables missing on the server back to the API
			updateVariableDefinitions(notYetSetVariables.toList())
		}
		variableListener?.onVariablesLoaded(false)
		// Persists the fresh values right after the listener hears of them with fromCache false.
		commitToCache()
	}

	private fun setVariablesFromCache() {
		hasCacheBeenLoaded = true
		// Without a context this is null, and the safe calls below set every current value to
		// null.
		val sharedPrefs = getSharedPrefs()
		variables.forEach {
			when (it.value.type) {
				VariableType.STRING -> it.value.currentValue =
					sharedPrefs?.getString(it.value.name, (it.value as StringVariable).defaultValue)

				VariableType.INTEGER -> it.value.currentValue =
					sharedPrefs?.getInt(it.value.name, (it.value as IntegerVariable).defaultValue)

				VariableType.FLOAT -> it.value.currentValue =
					sharedPrefs?.getFloat(it.value.name, (it.value as FloatVariable).defaultValue)

				VariableType.BOOLEAN -> it.value.currentValue =
					sharedPrefs?.getBoolean(it.value.name, (it.value as BooleanVariable).defaultValue)

				// Unlike the four types above, FILE and DATETIME have no default fallback, so an
				// unstored key gives null.
				VariableType.FILE -> it.value.currentValue = sharedPrefs?.getString(
					it.value.name,
					null
				)

				VariableType.DATETIME -> it.value.currentValue =
					sharedPrefs?.getString(it.value.name, null)?.let { cached ->
						DateTimeUtils.dateFromISO8601(cached)
					}
			}
		}
		variableListener?.onVariablesLoaded(true)
	}

	private fun updateVariableDefinitions(variables: List<Variable>) {
		apiRequestor.setVariableDefinitions(variables) { apiResponse ->
			if (apiResponse.isError) {
			}
		}
	}

	internal fun commitToCache() {
		// Without a context nothing is written.
		val sharedPrefs = getSharedPrefs() ?: return
		val prefEditor = sharedPrefs.edit()
		variables.forEach {
			when (it.value.type) {
				VariableType.STRING -> prefEditor?.putString(
					it.value.name,
					(it.value as StringVariable).value
				)
				VariableType.INTEGER -> prefEditor?.putInt(
					it.value.name,
					(it.value as IntegerVariable).value
				)
				VariableType.FLOAT -> prefEditor?.putFloat(
					it.value.name,
					(it.value as FloatVariable).value
				)
				VariableType.BOOLEAN -> prefEditor?.putBoolean(
					it.value.name,
					(it.value as BooleanVariable).value
				)
				// The file id is stored, and it comes back from the cache as the FILE current
				// value.
				VariableType.FILE -> prefEditor?.putString(
					it.value.name,
					(it.value as FileVariable).fileId
				)
				// Stored as ISO 8601 text so that setVariablesFromCache can parse it back.
				VariableType.DATETIME -> prefEditor?.putString(
					it.value.name,
					(it.value as DateTimeVariable).ISO8601
				)
			}
		}
		// All puts go into this one edit, which apply writes out asynchronously.
		prefEditor?.apply()
	}

	internal fun setUpcomingVariableGroupAsActive(variableGroup: VariableGroup) {
		// The group leaves the upcoming set before it becomes active.
		removeVariableGroupFromUpcoming(variableGroup)
		addVariableGroupAsActive(variableGroup)
	}

	internal fun addVariableGroupAsActive(variableGroup: VariableGroup) {
		// A group with no end time is never scheduled to end; the values are reloaded either way.
		variableGroup.getEndAtTime()?.let {
			userWise.schedulableContentController.addEndingSchedulable(variableGroup)
		}
		loadVariablesFromAPI()
	}

	internal fun removeVariableGroupFromActive(variableGroup: VariableGroup) {
		// Ending a group only reloads values, and the API decides what replaces them.
		loadVariablesFromAPI()
	}

	internal fun addVariableGroupAsUpcoming(variableGroup: VariableGroup) {
		// A group without a start time is not scheduled.
		variableGroup.getStartAtTime()?.let {
			userWise.schedulableContentController.addUpcomingSchedulable(variableGroup)
		}
	}

	internal fun removeVariableGroupFromUpcoming(variableGroup: VariableGroup) {

	}

	private fun getSharedPrefs(): SharedPreferences? {
		// There is one preferences file per user id, so each user's values are cached apart, and
		// the result is null while UserWise has no context.
		return userWise.context?.getSharedPreferences(
			SHARED_PREFERENCES_NAME_PREFIX + userWise.userId,
			Context.MODE_PRIVATE
		)
	}
}
