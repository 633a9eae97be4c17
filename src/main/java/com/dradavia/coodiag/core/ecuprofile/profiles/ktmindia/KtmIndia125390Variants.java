package com.dradavia.coodiag.core.ecuprofile.profiles.ktmindia;

import com.dradavia.coodiag.core.ecuprofile.EcuVariantId;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/** KTM India 125/390: KM963 Bosch EMS profile with an unknown Bosch EMS fallback. */
public final class KtmIndia125390Variants {

    public static final KtmIndia125390Variants INSTANCE = new KtmIndia125390Variants();

    private static final List<EcuVariantId> all = CollectionsKt.listOf(new EcuVariantId[]{EcuVariantId.KTM_INDIA_125_390_KM963_BOSCH_EMS, EcuVariantId.KTM_INDIA_125_390_BOSCH_EMS_UNKNOWN});

    public static final int $stable = 8;

    private KtmIndia125390Variants() {}

    public final List<EcuVariantId> getAll() {
        return all;
    }

    public final EcuVariantId selectVariant(String header) {
        // Strip spaces and NUL padding before matching known identifiers
        String clean = StringsKt.replace(StringsKt.replace(header, " ", "", false), "\u0000", "", false).toUpperCase(Locale.ROOT);
        if (StringsKt.contains(clean, "KM963EU259600300", false) || StringsKt.contains(clean, "KM963EU2596003", false) || StringsKt.contains(clean, "VBKJ2J404", false) || StringsKt.contains(clean, "D60FADDF", false)) {
            return EcuVariantId.KTM_INDIA_125_390_KM963_BOSCH_EMS;
        }
        return EcuVariantId.KTM_INDIA_125_390_BOSCH_EMS_UNKNOWN;
    }
}
