package com.solrator.identityGuard.mobile.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Yields locale strings from most to least specific, ending with the fallback. The list is fixed
 * at construction.
 */
public class LocaleIterator implements Iterator<String> {
   
   /**
    * An iterator over the progressive locale descriptions.
    */
   private Iterator<String> iterator;

   /**
    * Constructs the locale iterator.
    * 
    * <p>The following matrix shows the possible permutations for
    * <code>Locale</code> via <code>String</code>s using language and country
    * string descriptions for locale and a fall back:
    * <ul>
    * <li>{@code locale = DE_GERMANY, fall back = UK_ENGLISH} - "de_DE", "de-DE", "de", "en_GB"</li>
    * <li>{@code locale = US_SPANISH, fall back = UK_ENGLISH} - "es_US", "es-US", "es", "en_GB"</li>
    * <li>{@code locale = null, fall back = UK_ENGLISH} - "en_GB"</li>
    * </ul>
    * 
    * @param locale The {@code Locale} to use to describe the permutations.
    * @param fallback A final fall-back which is used if all other
    * permutations of locale are depleted.
    */
   LocaleIterator(Locale locale, String fallback) {
      // Order matters: underscore form, hyphen form, bare language, then fallback. A null locale
      // or null fallback just drops its entries, so the iterator may be empty.
      ArrayList<String> localeStrings = new ArrayList<String>(3);
      if (locale != null && locale.getLanguage() != null) {
         if (!locale.getCountry().isEmpty()) {
            localeStrings.add(locale.getLanguage() + "_" + locale.getCountry());
            localeStrings.add(locale.getLanguage() + "-" + locale.getCountry());
         }
         localeStrings.add(locale.getLanguage());
      }
      if (fallback != null) {
         localeStrings.add(fallback);
      }
      this.iterator = localeStrings.iterator();
   }

   @Override
   public boolean hasNext() {
      return this.iterator.hasNext();
   }

   @Override
   public String next() {
      return this.iterator.next();
   }

   @Override
   public void remove() {
      // Removes from the private list only.
      this.iterator.remove();
   }
}
