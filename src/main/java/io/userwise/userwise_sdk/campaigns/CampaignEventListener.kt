/*
 * A single callback that fires once triggered campaigns have been loaded from the server or from
 * the cache.
 */
package io.userwise.userwise_sdk.campaigns

interface CampaignEventListener {

    fun onTriggeredCampaignsLoaded()
}
