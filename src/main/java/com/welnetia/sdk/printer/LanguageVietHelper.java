/*
 * Reduces Vietnamese text to ASCII for printers without UCS2. Each accented vowel or 'đ' found in
 * charact becomes its base letter, the first character is optionally upper-cased, and anything
 * still above 127 becomes '.'.
 */
package com.welnetia.sdk.printer;

import android.text.TextUtils;

public class LanguageVietHelper extends LanguageHelper {
    private char[] charA = {
            'à','á','ạ','ả','ã','â','ầ','ấ','ậ','ẩ','ẫ','ă','ằ','ắ','ặ','ẳ','ẵ'
    };
    private char[] charE = {
            'ê','ề','ế','ệ','ể','ễ','è','é','ẹ','ẻ','ẽ'
    };
    private char[] charI = {
            'ì','í','ị','ỉ','ĩ'
    };
    private char[] charO = {
            'ò','ó','ọ','ỏ','õ','ô','ồ','ố','ộ','ổ','ỗ','ơ','ờ','ớ','ợ','ở','ỡ'
    };
    private char[] charU = {
            'ù','ú','ụ','ủ','ũ','ư','ừ','ứ','ự','ử','ữ'
    };
    private char[] charY = {
            'ỳ','ý','ỵ','ỷ','ỹ'
    };
    private char[] charD = {
            'đ', ' '
    };
    /**
     * The concatenation order fixes the ranges GetAlterChar uses: a 0–16, e 17–27, i 28–32, o
     * 33–49, u 50–60, y 61–65, 'đ' at 66 and space at 67, 68 characters in all. Adding or
     * reordering characters shifts every range.
     */
    String charact = new String(charA, 0, charA.length )
            + new String(charE, 0, charE.length)
            + new String(charI, 0, charI.length)
            + new String(charO, 0, charO.length)
            + new String(charU, 0, charU.length )
            + new String(charY, 0, charY.length )
            + new String(charD, 0, charD.length )
            ;
    private char GetAlterChar(char cct)
    {
        char retchar = cct;
        if(cct == ' '){
            return ' ';
        }

        int j = 0;
        // A character not in the table leaves j at 68, past 67, so it is returned unchanged.
        while(j < charact.length() && charact.charAt(j) != cct)
        {
            j++;
        }
        if ((j < 0) || (j > 67))
        {
            // This is not vietnammese character
            return cct;
        }
        else if (j == 66)
        {
            retchar = 'd';
        }
        else if (j >= 0 && j <= 16)
        {
            retchar = 'a';
        }
        else if (j >= 17 && j <= 27)
        {
            retchar = 'e';
        }
        else if (j >= 28 && j <= 32)
        {
            retchar = 'i';
        }
        else if (j >= 33 && j <= 49)
        {
            retchar = 'o';
        }
        else if (j >= 50 && j <= 60)
        {
            retchar = 'u';
        }
        else if (j >= 61 && j <= 65)
        {
            retchar = 'y';
        }
        return retchar;
    }
    @Override
    public String ConvertString(String input, boolean bUpcaseFirst) {
        if(TextUtils.isEmpty(input)){
            return input;
        }
        for (int i=0; i<input.length(); ++i){
            char ccc = input.charAt(i);
            // The lookup uses the lower-case form, so upper-case vowels map too, but always to a
            // lower-case base letter: 'Đ' becomes 'd'. replace swaps one char for one char, so the
            // length and later indices stay valid while the loop runs.
            char cc = Character.toLowerCase(ccc);
            if(cc < 'a' || cc > 'z'){
                char ccn = GetAlterChar(cc);
                if(cc != ' ') {
                    input = input.replace(ccc, ccn);
                }
            }
        }
        // Empty input returned earlier, so charList[0] exists; "phở bò" becomes "pho bo", then
        // "Pho bo" when bUpcaseFirst is set.
        char charList[] = input.toCharArray();
        if(bUpcaseFirst) {
            charList[0] = Character.toUpperCase(charList[0]);
        }

        String out = new String(charList);
        String ascii = out.replaceAll("[^\\x00-\\x7F]",".");
        return ascii;
    }
}
