package com.priralor.android.essentialpim.managers;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The purchase check stays in force: without a purchase reported by billing the app is not Pro,
 * and no promo code unlocks it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProManagerTest {

    @Test
    public void withoutAPurchaseTheAppStaysUnpaidAndPromoCodesAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        ProManager proManager = ProManager.getInstanse(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proManager.isPro());

        assertFalse(proManager.enterPromoCode("PRO-2024", "pro"));
        proManager.updateData();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proManager.isPro());
    }
}
