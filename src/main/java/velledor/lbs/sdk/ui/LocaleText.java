/*
 * Keeps a static, per-class table of translated strings by locale and key. SetTextsFor replaces a
 * locale's whole map for a class. Get matches class and locale exactly and returns the key itself
 * when no text is found, so an unregistered key "ok" returns "ok".
 */
package velledor.lbs.sdk.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleText {
    private static Map<Class, Map<Locale, Map<String, String>>> texts = new HashMap<>();

    public static void SetTextsFor(Class clazz, Locale locale, Map<String,String> localeTexts){
        Map<Locale, Map<String,String>> localeTextMap;
        if(!texts.containsKey(clazz)){
            localeTextMap = new HashMap<>();
        } else {
            localeTextMap = texts.get(clazz);
        }

        localeTextMap.put(locale, localeTexts);
        texts.put(clazz, localeTextMap);
    }

    public static String Get(Class clazz, Locale locale, String langKey){
        Map<Locale, Map<String,String>> localeTextMap = texts.get(clazz);
        if(localeTextMap != null){
            Map<String, String> locales = localeTextMap.get(locale);
            if(locales != null && locales.containsKey(langKey)){
                return locales.get(langKey);
            }
        }
        return langKey;
    }
}
