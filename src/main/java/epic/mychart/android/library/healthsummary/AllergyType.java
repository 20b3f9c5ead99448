/*
 * Maps the numeric allergy type codes used in XML and parcels to constants, each giving its own
 * drawable icon. DRUG_CLASS, DRUG_INGREDIENT and DRUG share the same drug icon.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.R;

/**
 * The type of allergy
 */
public enum AllergyType
{
    UNKNOWN(0)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_default;}
    },
    SYSTEMIC(1)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_systemic;}
    },
    DRUG_CLASS(2)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_drug;}
    },
    FOOD(3)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_food;}
    },
    ENVIRONMENTAL(4)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_environment;}
    },
    ANIMAL(5)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_animal;}
    },
    PLANT(6)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_plant;}
    },
    CHEMICAL(7)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_chemical;}
    },
    DRUG_INGREDIENT(8)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_drug;}
    },
    DRUG(9)
    {
        @Override
        public int iconResource() {return R.drawable.wp_allergy_drug;}
    };

    /**
     * This is the numeric code fixed for each constant, which getValue returns and getType matches
     * against.
     */
    private int mValue;

    /**
     * Scans the values in order for a matching code. Any unmatched code, such as -1 or 10, falls
     * back to UNKNOWN instead of failing.
     */
    public static AllergyType getType(int value)
    {
        for (AllergyType a : values())
        {
            if (a.getValue() == value)
            {
                return a;
            }
        }
        return UNKNOWN;
    }

    AllergyType(int value)
    {
        mValue = value;
    }

    /**
     * Each constant overrides this to return its icon's drawable resource id.
     */
    public abstract int iconResource();

    public int getValue()
    {
        return mValue;
    }
}
