/*
 * Advances serial text for numbered labels by a step count. incrementSerial rejects text that has
 * CJK characters or has neither digits nor letters, and adds the step arithmetically when the text
 * is all digits. For other text it steps character codes: the text becomes comma-separated decimal
 * codes, the rightmost steppable character is raised with a carry from 9 to 0, and the codes are
 * turned back into characters.
 */
package ui.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextIncrementer {

      /**
       * Returns "" for rejected text. For example, "007" with start 3 gives "10" because leading
       * zeros are lost in the integer sum, and "A09" with start 1 gives "A10".
       */
      public static String incrementSerial(String text,int start){

          String result = "";

          if(isIncrementable(text)){//判断是否可递增

            if(isAllDigits(text)){//判断text(递增文字)是否全部为数字
                // 直接相加处理
                result = addToNumber(text,start);

            }else if(containsDigit(text)){//判断text(递增文字)是否包含数字

                result = incrementCharCodes(text,start);

            }else{//text(递增文字)为纯字母
                //递增处理
                result = incrementCharCodes(text,start);

            }
         }else{
              System.out.println("不可含中文");
          }
          return result;
      }

    /*
   * 是否递增
  */
      public static boolean isIncrementable(String text){
        // Empty text has neither digits nor letters, so it is rejected here, which keeps
        // incrementCharCodes from receiving an empty code list.
        if(containsChinese(text)||(!containsDigit(text)&&!containsLetter(text)))
              return false;
        else
          return true;

      }

    /*
      * 去掉最后一位后递增
     */
    public static String incrementTrimmed(String text,int start){
          // 截取前n位
          String str = toCharCodes(text.substring(0,text.length()-1));
         // 拆分字符串数组后判断循环添加后再和新字符连接成新字符串
          String[] clientsArr = str.split(",");
          // Steps the same way as incrementCharCodes, but on the text without its last character,
          // and that character is not put back: "A09" with start 1 becomes "A1". Empty text makes
          // substring throw.
          for(int c = 0;c<start;c++){
               for(int i= 0;i<clientsArr.length;i++){
              if(Integer.parseInt(clientsArr[clientsArr.length-1-i])<32||Integer.parseInt(clientsArr[clientsArr.length-1-i])>=48){
                  if((Integer.parseInt(clientsArr[clientsArr.length-1-i])<58||Integer.parseInt(clientsArr[clientsArr.length-1-i])>=65)&&(
                          Integer.parseInt(clientsArr[clientsArr.length-1-i])<92||Integer.parseInt(clientsArr[clientsArr.length-1-i])>=97)&&
                          Integer.parseInt(clientsArr[clientsArr.length-1-i])<123){
                      if (Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) >= 48 && Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) < 57 ||
                              Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) >= 97 && Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) < 122||
                              Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) >= 65 && Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) < 90) {
                          int a = Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) + 1;
                          clientsArr[clientsArr.length - 1 - i] = a + "";
                          break;
                      }else if(Integer.parseInt(clientsArr[clientsArr.length-1-i])==57){
                          clientsArr[clientsArr.length-1-i] ="48";
                      }
                  }
              }
          }
        }
        String finalJoin = "";
        for (int ii=0;ii<clientsArr.length;ii++){
            if(ii!=clientsArr.length-1){
                finalJoin+=clientsArr[ii]+",";
            }else{
                finalJoin+=clientsArr[ii];
            }
        }
        return fromCharCodes(finalJoin);
    }


    /*
   * 字符串是否含有数字
  */
    public static  boolean containsDigit(String str) {
        // True if any ASCII digit occurs anywhere in the string.
        Pattern p = Pattern.compile("[0-9]");
        Matcher m = p.matcher(str);
        if(m.find()){
            return true;
        }else{
            return false;
        }
    }

    /*
     *字母数字的递增   ascii递增
    */

    public static String incrementCharCodes(String text, int start) {

	          String str = toCharCodes(text);

            // 拆分字符串数组后判断循环添加后再和新字符连接成新字符串，（小于ascii 48-57数字 N 存在） 大于小于65-90大写  （大于小于97-122小写）
    	     String[] clientsArr = str.split(",");
            // Each of the start passes scans from the rightmost code leftward. Codes 48-56, 65-89
            // and 97-121 ('0'-'8', 'A'-'Y', 'a'-'y') are raised by one, which ends the pass; 57
            // ('9') becomes 48 and the carry moves left; every other code, 'Z' and 'z' included,
            // is left as is and the scan moves left. Thus "A9" gives "B0", while "Z9" gives "Z0".
            for(int c = 0;c<start;c++){
            for(int i= 0;i<clientsArr.length;i++){
                if(Integer.parseInt(clientsArr[clientsArr.length-1-i])<32||Integer.parseInt(clientsArr[clientsArr.length-1-i])>=48){
                    if((Integer.parseInt(clientsArr[clientsArr.length-1-i])<58||Integer.parseInt(clientsArr[clientsArr.length-1-i])>=65)&&(
                             Integer.parseInt(clientsArr[clientsArr.length-1-i])<92||Integer.parseInt(clientsArr[clientsArr.length-1-i])>=97)&&
                             Integer.parseInt(clientsArr[clientsArr.length-1-i])<123){
                             if (Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) >= 48 && Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) < 57 ||
                                  Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) >= 97 && Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) < 122||
                                  Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) >= 65 && Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) < 90) {
                                  int a = Integer.parseInt(clientsArr[clientsArr.length - 1 - i]) + 1;
                                  clientsArr[clientsArr.length - 1 - i] = a + "";
                                  break;

                              }else if(Integer.parseInt(clientsArr[clientsArr.length-1-i])==57){
                                  clientsArr[clientsArr.length-1-i] ="48";
                             }
                     }
                }
            }
        }

           // Rejoins the codes with commas in the toCharCodes format, so fromCharCodes can read
           // them back.
           String finalJoin = "";
        for (int ii=0;ii<clientsArr.length;ii++){
            if(ii!=clientsArr.length-1){
                finalJoin+=clientsArr[ii]+",";
            }else{
                finalJoin+=clientsArr[ii];
            }
        }
        return fromCharCodes(finalJoin);
    }

    /*
    * 字符串是否含有中文
    * */
    public static boolean containsChinese(String str) {
    // Matches any character in the CJK Unified Ideographs range U+4E00 to U+9FA5.
    Pattern p = Pattern.compile("[\u4E00-\u9FA5]");//汉字
    Matcher m = p.matcher(str);
         if(m.find()){
             return true;
         }else{
             return false;
         }
    }

    /*
    *纯数字相加处理
    */
    private static String addToNumber(String text, int start) {
        // extractNumber takes the first run of digits, which is the whole string for all-digit
        // input; values beyond int range make parseInt throw NumberFormatException, and the sum
        // itself can overflow int.
        int number = Integer.parseInt(extractNumber(text));
        int sum = number +start;
        return String.valueOf(sum);
    }


    /*
    *
    * 是否含有字母
    * */

    public static boolean containsLetter(String str){
        // With find, this pattern succeeds whenever any ASCII letter is present.
        Pattern pattern = Pattern.compile(".*[a-zA-Z]+.*");
       if(pattern.matcher(str).find()){
           return true;
       }else {
           return false;
       }

    }


    /*
   *
   * 提取字符串中的数字
   * */

    public static String extractNumber(String str){
        Matcher matcher = Pattern.compile("\\d+").matcher(str);
        // Takes the first run of digits, e.g. "ab12c34" gives "12"; text with no digits gives "".
        return  matcher.find()?matcher.group(0):"";
    }

    /**
     * 字符串中每个字符对应ASCII值（转为10进制）
     */
    public static String toCharCodes(String str) {
        // Each char becomes its decimal code, e.g. "Ab" gives "65,98"; empty text gives "".
        StringBuffer sb = new StringBuffer();
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sb.append((int) chars[i]).append(",");
            } else {
                sb.append((int) chars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * 字符串中每个数字ASCII值的字符
     */
    public static String fromCharCodes(String str) {
        StringBuffer sb = new StringBuffer();
        // Reverses toCharCodes, so "65,98" gives "Ab"; an empty string splits to one empty code,
        // and parseInt then throws.
        String[] codes = str.split(",");
        for (int i = 0; i < codes.length; i++) {
            sb.append((char) (Integer.parseInt(codes[i])));
        }
        return sb.toString();
    }



    /*
    *
    *
    * 文字是否全部是数字
    *
    * */

    public static boolean isAllDigits(String str){
        Pattern pattern = Pattern.compile("[0-9]{1,}");
        // matches needs the whole string to be digits, so "" and "12a" both give false.
        return pattern.matcher(str).matches();
    }


}
