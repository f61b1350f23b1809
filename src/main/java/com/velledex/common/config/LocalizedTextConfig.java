/*
 * Stores text strings per language, keyed by text id, and looks them up. A missing id resolves to
 * the id itself. The one-argument lookup uses the language of the JVM default locale and falls
 * back to defaultLanguage when that language has no map. validate requires a non-empty language
 * map and a non-empty defaultLanguage that has its own map. When more than one language is
 * present, every language must define exactly the same ids.
 */
package com.velledex.common.config;

import com.google.common.collect.Sets;
import com.velledex.util.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocalizedTextConfig implements MoboConfigBase
{
  private String defaultLanguage = Locale.ENGLISH.getLanguage();

  /**
   * Keyed by language code, as returned by Locale.getLanguage(). It starts with an empty English
   * map, so a fresh instance with the default "en" language passes validate.
   */
  private Map<String , Map<String , String>> textByLanguage = new HashMap<String , Map<String , String>>() {
    {
      this.put(Locale.ENGLISH.getLanguage() , new HashMap<String , String>());
    }
  };
  
  public LocalizedTextConfig() {
  }
  
  // get string by current default locale
  public String getString(String textId)
  {
    // When the default locale's language has no map, the lookup goes to defaultLanguage instead.
    // The two-argument form then throws if that language is missing too.
    if (!this.hasLanguage(Locale.getDefault().getLanguage()))
    {
      return this.getString(this.defaultLanguage , textId);
    }
    String text = this.textByLanguage.get(Locale.getDefault().getLanguage()).get(textId);
    if (text == null)
    {
      // A missing id is returned unchanged, so "menu.title" with no entry yields "menu.title".
      return textId;
    }
    return text;
  }
  
  public String getString(String language, String textId)
  {
    // An unknown language is an error here, while a missing id is not.
    if (!this.hasLanguage(language))
    {
      throw new IllegalStateException("Language not found for: " + language);
    }
    String text = this.textByLanguage.get(language).get(textId);
    if (text == null)
    {
      return textId;
    }
    return text;
  }
  
  public boolean containsString(final String language, final String textId)
  {
    final Map<String , String> map = this.textByLanguage.get(language);
    // Returns false for an unknown language as well as a missing id. An id mapped to null still
    // counts as present.
    return map != null && map.containsKey(textId);
  }
  
  public boolean hasLanguage(String language)
  {
    return (this.textByLanguage.containsKey(language));
  }
  
  /**
   * Get localized string from default {@link MoboConfig}.
   * 
   * @param textId text Id.
   * @return localized string, defaults to textId if not set.
   */
  public static String get(String textId)
  {
    // Goes through MoboConfigInstance.get(), so the first call loads the whole configuration. It
    // throws IllegalStateException if no parser factory has been set.
    return (MoboConfigInstance.get().getLocalizedText().getString(textId));
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    if (this.textByLanguage == null || this.textByLanguage.isEmpty())
    {
      throw new IllegalStateException("textByLanguage cannot be empty");
    }
    
    if (StringUtils.isEmpty(this.defaultLanguage))
    {
      throw new IllegalStateException("defaultLanguage cannot be empty");
    }

    if (!this.hasLanguage(this.defaultLanguage))
    {
      throw new IllegalStateException("Language not found for defaultLanguage=" + this.defaultLanguage);
    }

    if (this.textByLanguage.size() > 1)
    {
      assertLocalizedKeySetEquality();
    }
  }

  private void assertLocalizedKeySetEquality() {
    Set<String> availableLanguage = this.textByLanguage.keySet() ;
    List<String> listOfLanguage = new ArrayList<String>(availableLanguage);
    // Each pair of languages is compared once: for a, b and c it checks (a,b), (a,c) and (b,c),
    // and it stops at the first mismatch. The symmetric difference of {x,y} and {y,z} reports
    // {x,z}.
    for (int i = 0; i < listOfLanguage.size() - 1; ++i)
    {  
      Set<String> set1 = this.textByLanguage.get(listOfLanguage.get(i)).keySet();
      for (int j = i + 1; j < listOfLanguage.size(); ++j)
      {
        Set<String> set2 = this.textByLanguage.get(listOfLanguage.get(j)).keySet();
        if (!set1.equals(set2))
        {
          String lang1 =  listOfLanguage.get(i);
          String lang2 = listOfLanguage.get(j);
          throw new IllegalStateException("All localize languages must define the same textId keys. There is a difference between '"+lang1+"' and '"+lang2+"' -> " + Sets.symmetricDifference(set1, set2));
        }
      }
    }
  }
}
