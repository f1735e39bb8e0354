package app.device;

import android.os.Build;

import java.util.regex.Pattern;

public class DeviceChecks {

   public static boolean isBlank(CharSequence cs) {
      int strLen;
      // A null sequence, an empty one and one of only whitespace all count as blank.
      if (cs == null || (strLen = cs.length()) == 0) return true;
      for (int i = 0; i < strLen; i++) {
         if (!Character.isWhitespace(cs.charAt(i))) return false;
      }
      return true;
   }

   /**
    *
    * Checks if the sequence equals the given text, ignoring case.
    * Two blank values also count as equal.
    *
    * @param pattern text compared literally against sequence
    * @param sequence checked against pattern
    * @return true if both are blank or the sequence equals the text, otherwise false
    */
   @SuppressWarnings("WeakerAccess")
   public static boolean matchesLiteral(String pattern, CharSequence sequence) {
      boolean patternBlank = isBlank(pattern);
      boolean sequenceBlank = isBlank(sequence);
      //noinspection SimplifiableIfStatement
      if (patternBlank || sequenceBlank) {
         return patternBlank && sequenceBlank;
      }
      // The pattern is quoted, so it matches as literal text, not as a regex; matches requires the
      // whole sequence to be equal.
      return Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE).matcher(sequence).matches();
   }

   private static String getDeviceModel() {
      return Build.MODEL;
   }

   public static boolean isNexusDevice() {
      // True when the model name contains "NEXUS", ignoring case, e.g. "Nexus 5".
      return Pattern.compile(Pattern.quote("NEXUS"), Pattern.CASE_INSENSITIVE).matcher(getDeviceModel()).find();
   }
}
