/*
 * Identifies what kind of device file a byte array holds by checking signature bytes at fixed
 * offsets in a set order and returning the first FileType that fits. Device support is answered
 * separately by matches.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FileTypeDetector extends ResourceFile
{
      // signatures:
      public final static byte[] AMAZFIT_SIGNATURE = new byte [] { 0x20, (byte) 0x99, 0x12, 0x01, 0x08 };
      /**
       * Mutable static map filled with a single entry by the static block below.
       */
      public static Map<Integer, String> signatureTable = new HashMap<> ();

      static
      {
            signatureTable.put (62532, "18344,eb2f43f,126");
      }

      @Override
      public boolean matches (DeviceModel deviceModel)
      {
            // True only for a valid file and the AMAZFIT_GTR_L model; any other model, or an
            // invalid file, gives false.
            if ( isValid () )
            {
                  if ( deviceModel == DeviceModel.AMAZFIT_GTR_L )
                        return true;
            }
            return false;
      }

      public FileTypeDetector (byte[] data)
      {
            super (data);
      }

      @Override
      public FileType parse (byte [] inData)
      {
            FileType invalid = FileType.INVALID;

            // Checked first, so data matching at offset 13 is compressed resources even if later
            // signatures would also match.
            if ( UiUtils.matchesAt (inData, SIGNATURE_2, 13) )
            {
                  return FileType.RES_COMPRESSED;
            }


            // Once this signature matches at offset 3, the result is final: firmware if the text
            // "Amazfit GTR" appears anywhere in the data, otherwise INVALID without trying the
            // other checks.
            if (UiUtils.matchesAt (inData, AMAZFIT_SIGNATURE, 3))
            {
                  if ( UiUtils.containsString (inData, "Amazfit GTR") )
                  {
                        return FileType.FIRMWARE;
                  }
                  return invalid;
            }

            if ( UiUtils.startsWith (inData, SIGNATURE_3) )
                  return FileType.WATCHFACE;

            if ( UiUtils.startsWith (inData, SIGNATURE_4) &&
                    UiUtils.hasSignatureWithin (inData, SIGNATURE_3, 128) )
            {
                  return FileType.WATCHFACE;
            }

            // The length test keeps inData[10] in range. Byte 10 picks the font kind, e.g. 4 gives
            // FONT_LATIN; values other than 1, 2, 4 and 8 fall through to the GPS checks.
            if ( UiUtils.startsWith (inData, SIGNATURE_6) && inData.length > 10 )
            {
                  if ( inData[10] == 1 )
                        return FileType.FONT;

                  if ( inData[10] == 2 )
                        return FileType.FONT_LATIN;

                  if ( inData[10] == 4 )
                        return FileType.FONT_LATIN;

                  if ( inData[10] == 8 )
                        return FileType.FONT_CYRILLIC;
            }

            if ( UiUtils.startsWith (inData, SIGNATURE_7) )
            {
                  return FileType.GPS_ALMANAC;
            }
            if ( UiUtils.startsWith (inData, SIGNATURE_8) )
            {
                  return FileType.GPS_CEP;
            }
            return invalid;
      }

}
