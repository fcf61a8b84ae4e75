/*
 * Drives the overlay for an incoming order offer. A new offer is recorded in OrderOfferState by
 * fingerprint and shows a loading overlay. An async estimate then shows a price only if the same
 * offer is still current. clearOffer resets the state and returns the overlay to coefficient mode.
 * All overlay work is posted through OverlayManager.runOnMain.
 */
package ru.calbelix.kd.plugin

import android.content.Context
import android.util.Log

object OrderOfferCoordinator {
    private const val TAG = "KdOrderOffer"

    /**
     * Addresses are lowercased, so the same offer with different letter case still matches.
     */
    fun offerFingerprint(offer: OrderOfferParser.OrderOffer): String =
        offer.addresses.joinToString("|") { it.lowercase() } +
            "|${offer.surgeRub}|${offer.doorToDoor}|${offer.pointCount}"

    fun handleOffer(ctx: Context, offer: OrderOfferParser.OrderOffer, source: String) {
        // An offer with 0 or 1 address is ignored, and the current state is left unchanged.
        if (offer.addresses.size < 2) {
            Log.d(TAG, "skip offer: need 2+ addresses, got ${offer.addresses.size}")
            return
        }

        val fingerprint = offerFingerprint(offer)
        // For a repeat of the active offer, nothing happens if a price is known. Otherwise it
        // skips the loading overlay and asks for the estimate again.
        if (OrderOfferState.isActive && OrderOfferState.offerFingerprint == fingerprint) {
            if (OrderOfferState.priceRub != null) return
        } else {
            OrderOfferState.beginOffer(fingerprint, source)
            Log.i(TAG, "order offer ($source): ${offer.addresses.size} pts, surge=${offer.surgeRub}, door=${offer.doorToDoor}")
            OverlayManager.runOnMain {
                if (KdPrefs.overlayEnabled(ctx)) OverlayManager.showOrderLoading(ctx)
            }
        }

        OrderPriceCalculator.estimateAsync(ctx, offer) { total ->
            // The price may arrive after the offer was cleared or replaced; then it is dropped.
            if (OrderOfferState.offerFingerprint != fingerprint) return@estimateAsync
            OrderOfferState.setPrice(total)
            OverlayManager.runOnMain {
                // State is checked again on the main thread because the offer may be cleared
                // before this posted block runs.
                if (!OrderOfferState.isActive || OrderOfferState.offerFingerprint != fingerprint) return@runOnMain
                if (KdPrefs.overlayEnabled(ctx)) {
                    OverlayManager.showOrderPrice(ctx, total)
                }
            }
        }
    }

    fun clearOffer(ctx: Context, force: Boolean = false) {
        // When no offer is active and force is false, the state is not touched. Only a stuck
        // coefficient mode is recovered.
        if (!force && !OrderOfferState.isActive) {
            OverlayManager.runOnMain {
                OverlayManager.recoverCoeffModeIfStuck(ctx, KdPrefs.overlayNearest(ctx), KdPrefs.overlayMax(ctx))
            }
            return
        }
        Log.i(TAG, "order offer cleared")
        OrderOfferState.clearOffer()
        OverlayManager.runOnMain {
            if (!KdPrefs.overlayEnabled(ctx)) return@runOnMain
            OverlayManager.forceCoeffMode(ctx, KdPrefs.overlayNearest(ctx), KdPrefs.overlayMax(ctx))
        }
    }
}
