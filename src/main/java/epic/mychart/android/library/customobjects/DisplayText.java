package epic.mychart.android.library.customobjects;

import android.content.Context;

import epic.mychart.android.library.general.CustomStrings;

/**
 * Text that is resolved for display using a Context.
 */
public abstract class DisplayText
{
    /**
     * Decode the displayable text contents using the provided context.
     */
    public abstract String getString(Context context);

    /**
     * Returns the plain string by default; only CharSequenceText overrides this to keep styled
     * text.
     */
    public CharSequence getCharSequence(Context context) {
        return getString(context);
    }

    /**
     * A simple DisplayText stored statically in memory independent of the provided context.
     */
    public static class StaticText extends DisplayText
    {
        private String text;

        public StaticText(String text)
        {
            this.text = text;
        }

        @Override
        public String getString(Context context)
        {
            return text;
        }
    }

    /**
     * Text looked up from a string resource, optionally formatted with arguments.
     */
    public static class ExternalBanner extends DisplayText
    {
        private int resId;
        private Object[] formatArgs;

        /**
         * A call with a single int resolves here, so formatArgs stays null.
         */
        public ExternalBanner(int resId)
        {
            this.resId = resId;
        }

        @SuppressWarnings("SameParameterValue")
        public ExternalBanner(int resId, Object... formatArgs)
        {
            this.resId = resId;
            this.formatArgs = formatArgs;
        }

        @Override
        public String getString(Context context)
        {
            // A resId of 0 means there is no text, and callers receive null.
            if (resId == 0)
            {
                return null;
            }
            else if (formatArgs == null || formatArgs.length == 0)
            {
                // Without arguments the raw resource is returned, so a literal % in it is not
                // treated as a format specifier.
                return context.getString(resId);
            }
            else
            {
                return context.getString(resId, formatArgs);
            }
        }
    }

    public static class DynamicText extends DisplayText
    {

        public interface TextProvider
        {
            String resolve(Context context);
        }

        private TextProvider provider;

        public DynamicText(TextProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public String getString(Context context)
        {
            // The provider is called on every getString, so the result can change between calls.
            return provider.resolve(context);
        }
    }

    public static class CharSequenceText extends DisplayText
    {

        public interface CharSequenceProvider
        {
            CharSequence resolve(Context context);
        }

        private CharSequenceProvider provider;

        public CharSequenceText(CharSequenceProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public CharSequence getCharSequence(Context context) {
            // Keeps the provider's styled CharSequence; getString flattens it to a plain String.
            return provider.resolve(context);
        }

        @Override
        public String getString(Context context)
        {
            CharSequence charSequence = provider.resolve(context);
            // A null from the provider is passed through as null rather than turned into a string.
            return charSequence == null ? null : charSequence.toString();
        }
    }

    /**
     * Text looked up from CustomStrings by its StringType on each call to getString.
     */
    public static class StringTypeText extends DisplayText
    {
        private CustomStrings.StringType stringType;

        public StringTypeText(CustomStrings.StringType stringType)
        {
            this.stringType = stringType;
        }

        /**
         * Convert internal state into displayable String.
         *
         * @param context Context to lookup localized string resources.
         */
        public String getString(Context context)
        {
            // The lookup runs on every call; nothing is cached.
            return CustomStrings.lookupString(context, stringType);
        }
    }
}
