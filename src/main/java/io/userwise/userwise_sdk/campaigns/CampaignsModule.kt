/*
 * Loads triggerable campaigns when a UserWise session initializes, registers each one with the
 * triggerable content controller, and notifies an optional listener. Campaigns come from the API.
 * If the request fails or has no campaigns array, a per-user SharedPreferences cache is read
 * instead, until a start without an initialized session clears the flag. The list held in memory
 * is written back to the cache after each successful load and whenever UserWise stops. The state
 * listener registered in init drives this whole sequence.
 */
package io.userwise.userwise_sdk.campaigns

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.campaigns.internal.TriggerableCampaign
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.triggers.TriggerableContentController

import org.json.JSONArray

const val MODULE_NAME: String = "CampaignsModule"
/**
 * The user id is appended to this prefix, giving each user a separate preferences file.
 */
const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_campaigns_"
/**
 * The key in that file under which the campaign list is stored as a JSON array string.
 */
const val TRIGGERABLE_CAMPAIGNS_CACHE = "triggerable_campaigns_"

class CampaignsModule internal constructor(
    private val userWise: UserWise,
    sessionData: SessionData
): Module {

    private var triggerableCampaigns: List<TriggerableCampaign> = emptyList()
    private val apiRequestor: APIRequestor = APIRequestor(sessionData)
    /**
     * Guards the cache fallback; it is set by setTriggerableCampaignsFromCache and cleared only by
     * onStart with no initialized session.
     */
    private var hasCacheBeenLoaded: Boolean = false

    init {
        userWise.addStateListener(object: UserWiseStateListener {
            override fun onStart(sessionInitialized: Boolean) {
                if (!sessionInitialized) {
                    hasCacheBeenLoaded = false
                }
            }

            override fun onSessionInitialized(sessionId: String) {
                loadTriggerableCampaigns()
            }

            override fun onStop() {
                // Writes whatever list is currently held, even an empty one, replacing the stored
                // array.
                commitToCache()
            }
        })
    }

    var campaignListener: CampaignEventListener? = null

    internal fun loadTriggerableCampaigns() {
        apiRequestor.getTriggerableCampaigns { apiResponse ->
            if (apiResponse.isError
                || apiResponse.data?.optJSONArray("campaigns") == null) {
                // Fall back to the cached campaigns once per session
                if (!hasCacheBeenLoaded) {
                    // Once the cache has been loaded, a further failed request leaves the current
                    // list and the controller as they are.
                    setTriggerableCampaignsFromCache(sharedPrefs)
                }
            }
            else {
                val newTriggerableCampaignData =
                    apiResponse.data?.optJSONArray("campaigns") ?: return@getTriggerableCampaigns
                triggerableCampaigns = buildTriggerableCampaignsFromJSONArray(newTriggerableCampaignData)
                triggerableCampaigns.forEach {
                    triggerableContentController.addTriggerable(it)
                }
                // Called once the new campaigns are registered, as after a cache fallback.
                campaignListener?.onTriggeredCampaignsLoaded()
                // Saving at once lets a later failed request fall back to this fresh list.
                commitToCache()
            }
        }
    }

    private fun setTriggerableCampaignsFromCache(
        sharedPrefs: SharedPreferences?
    ) {
        // With no context or no stored key, "[]" is parsed, which gives an empty campaign list;
        // the flag is set in either case.
        val cachedTriggerableCampaignJSONStr = sharedPrefs?.getString(TRIGGERABLE_CAMPAIGNS_CACHE, null) ?: "[]"
        hasCacheBeenLoaded = true

        triggerableCampaigns =
            buildTriggerableCampaignsFromJSONArray(JSONArray(cachedTriggerableCampaignJSONStr))
        triggerableCampaigns.forEach {
            triggerableContentController.addTriggerable(it)
        }
        campaignListener?.onTriggeredCampaignsLoaded()
    }

    private fun buildTriggerableCampaignsFromJSONArray(triggerableCampaignData: JSONArray): List<TriggerableCampaign> {
        val triggerableCampaigns: MutableList<TriggerableCampaign> = mutableListOf()
        for (i in 0 until triggerableCampaignData.length()) {
            // getJSONObject throws if an element is not an object; entries for which
            // fromJSONObject returns null are dropped, so three entries with one rejected give two
            // campaigns.
            val triggerableCampaign =
                TriggerableCampaign.fromJSONObject(triggerableCampaignData.getJSONObject(i))
            if (triggerableCampaign != null) {
                triggerableCampaigns.add(triggerableCampaign)
            }
        }

        return triggerableCampaigns
    }

    internal fun commitToCache() {
        // The getter opens the file for the current userId, so the cache goes to whichever user is
        // active at that moment.
        val sharedPrefs = sharedPrefs
        val sharedPrefsEditor = sharedPrefs?.edit()

        sharedPrefsEditor?.putString(
            TRIGGERABLE_CAMPAIGNS_CACHE,
            JSONArray(triggerableCampaigns.map { it.toJSONObject() }).toString()
        )

        // apply() saves in the background; without a context the editor is null and nothing is
        // written.
        sharedPrefsEditor?.apply()
    }

    /**
     * Evaluated again on each access, and null when UserWise has no context.
     */
    private val sharedPrefs: SharedPreferences?
        get() = userWise.context?.getSharedPreferences(
            SHARED_PREFERENCES_NAME_PREFIX + userWise.userId,
            Context.MODE_PRIVATE
        )

    override val moduleName: String
        get() = MODULE_NAME

    private val triggerableContentController: TriggerableContentController
        get() = userWise.triggerableContentController
}
