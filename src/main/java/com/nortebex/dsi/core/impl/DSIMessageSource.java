package com.nortebex.dsi.core.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Renders messages from com/nortebex/localization/messages.properties (the texts of VMessageKey).
 */
public class DSIMessageSource {
    private static final String BUNDLE_NAME = "com.nortebex.localization.messages";
    private static final DSIMessageSource s_instance = new DSIMessageSource();

    public static DSIMessageSource getInstance() {
        return s_instance;
    }

    /**
     * Renders the message of a key with java.text.MessageFormat. A String[] argument is spread
     * into single arguments and Boolean arguments are dropped. A key that is not in the file is
     * taken as a literal message and returned as is.
     * @param locale      locale of the text (only English texts exist)
     * @param componentId message component (101 for the driver); all components share the file
     * @param key         a VMessageKey name, or a literal message
     * @param args        parameters {0}, {1}, ...
     */
    public String loadMessage(Locale locale, int componentId, String key, Object... args) {
        if (key == null) {
            return null;
        }
        String pattern;
        try {
            // A null locale falls back to Locale.ROOT. getBundle also throws
            // MissingResourceException when the file itself is absent, and then every key is taken
            // as literal.
            pattern = ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.ROOT : locale).getString(key);
        } catch (MissingResourceException e) {
            // A literal message is not formatted: its args are ignored and any braces stay as
            // written.
            return key;
        }
        List<Object> params = new ArrayList<>();
        if (args != null) {
            for (Object arg : args) {
                // Any reference array is spread, one level deep: ("a", new String[]{"b", "c"},
                // true) gives {0}=a, {1}=b, {2}=c.
                if (arg instanceof Object[]) {
                    for (Object o : (Object[])arg) {
                        params.add(o);
                    }
                } else if (!(arg instanceof Boolean)) {
                    params.add(arg);
                }
            }
        }
        // Numbers and dates always follow English conventions, whatever locale is passed.
        return new MessageFormat(pattern, Locale.ENGLISH).format(params.toArray());
    }
}
