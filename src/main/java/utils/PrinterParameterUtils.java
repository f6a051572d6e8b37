/*
 * Reads and writes printer label templates stored as XML property lists through the dd-plist
 * library, for a TSC command set and an ESC command set. Each loader parses a file into a
 * PrinterParameter made of a type string, an OptionalCommandEntity of printer settings, a list of
 * UnitEntity elements and, for TSC, fixed command strings. Each saver walks the same objects back
 * into an NSDictionary and writes XML either to StoragePaths.DEDICATED_DIR or to the app files
 * directory. Factory methods build default settings from LabelDatabaseUtil, and build single units
 * for callers to add. Loaders cast values without type checks, so the keys and value kinds a saver
 * writes must match what its loader reads.
 */
package utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.handset.normal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import database.LabelDatabaseUtil;
import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;

import org.xml.sax.SAXException;

import tool.Logger;
import ui.MainActivity;

/**
 * 读取和写出模板文件的方法类
 */

public class PrinterParameterUtils {

    /**
     * Tag passed to Log.e, used only when saveTscParameter finds that a PICTURE unit's path does
     * not exist on disk.
     */
    private static final String logTag = PrinterParameterUtils.class.getSimpleName();

    /**
     * 从一个xml的模板文件中读出打印机类型
     *
     * @return 打印机类型
     */
    public static String readPrinterType(String savePath) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {
        // Parses the whole file only to read one entry. The root must be a dictionary or the cast
        // throws ClassCastException. Both loaders cast the same Type entry to NSString, so a file
        // that passes here can still fail later on other required keys.
        NSDictionary root = (NSDictionary) PropertyListParser.parse(new File(savePath));
        // objectForKey gives null when Type is absent, so toString then throws
        // NullPointerException instead of returning null. For an NSString, toString yields the
        // stored text, such as "TSC" as written by createDefaultTscParameter.
        String type = root.objectForKey("Type").toString();
        return type;
    }

    /**
     * 创建默认打印指令
     *
     * @return 返回打印机对象
     */
    public static PrinterParameter createDefaultTscParameter(Context context) {
        // Builds the TSC parameter used for a new template. No unit list is set here, so callers
        // add units before the object is passed to saveTscParameter, which reads getUnit().size().
        PrinterParameter typeBean = new PrinterParameter();
        // These command strings are kept in insertion order. saveTscParameter writes them under
        // FixedCommand by index, and loadPrinterParameter reads them back in the same order, so
        // the sequence below is what a saved template keeps.
        List<String> fixedCommand = new ArrayList<>();
        fixedCommand.add("SET HEAD ON");
        fixedCommand.add("SET PRINTKEY OFF");
        fixedCommand.add("SET KEY1 ON");
        fixedCommand.add("SHIFT 0");
        fixedCommand.add("CLS");
        typeBean.setFixedCommand(fixedCommand);
        // The optional commands come from the stored print settings through buildOptionalCommand.
        // A missing or non-numeric setting there throws before the parameter is returned.
        OptionalCommandEntity optionalCommandEntity = buildOptionalCommand(context);
        // The type text "TSC" is the value readPrinterType later returns for a file saved from
        // this object.
        typeBean.setType("TSC");
        typeBean.setOptionalCommand(optionalCommandEntity);
        return typeBean;
    }

    /**
     * 加载模板的打印指令
     */
    public static PrinterParameter loadPrinterParameter(Context context, String savePath) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {
        // Reverses saveTscParameter: the root dictionary is read key by key into a fresh
        // PrinterParameter. Any exception from parsing, a missing required key or a wrong value
        // type propagates to the caller. A null return means a unit had a name no branch handles.
        PrinterParameter typeBean = new PrinterParameter();
        File file = new File(savePath);

        Logger.debug("@", "savePath=" + savePath);
        Logger.debug("@", "file=" + file);
        // The stream is handed straight to PropertyListParser.parse, which detects the plist
        // format from the content rather than from the file name.
        FileInputStream inputStream = new FileInputStream(file);
        Logger.debug("@", "inputStream=" + inputStream);
        // The root must be an NSDictionary or this cast throws ClassCastException before any field
        // is read.
        NSDictionary root = (NSDictionary) PropertyListParser.parse(inputStream);
        // Logs every top-level key so a debug log shows which optional entries, such as background
        // or paperDirection, a given file carries.
        String[] names = root.allKeys();
        for (int i = 0; i < names.length; i++) {
            Logger.debug("@", names[i]);
        }

        List<String> fixedCommand = new ArrayList<>();
        // FixedCommand is required. When it is absent, fixedArray is null and getArray throws
        // NullPointerException.
        NSArray fixedArray = (NSArray) root.objectForKey("FixedCommand");
        Logger.debug("@", "fixedCommand=" + fixedArray);
        NSObject[] fixedItems = fixedArray.getArray();
        // toJavaObject turns each element into a plain Java value before toString, so a string
        // element comes back unchanged and a numeric element comes back as its decimal text.
        for (NSObject v : fixedItems) {
            fixedCommand.add(v.toJavaObject().toString());
        }
        typeBean.setFixedCommand(fixedCommand);

        OptionalCommandEntity optionalCommand = new OptionalCommandEntity();
        // OptionalCommand is required. Every block inside it, except Copies, is read with an
        // unchecked cast and no null check.
        NSDictionary optional = (NSDictionary) root.objectForKey("OptionalCommand");
        // m, t1 and t2 are cast to NSNumber and parameter to NSString. These casts must stay in step
        // with the value types saveTscParameter writes under the same keys, or loading throws
        // ClassCastException. Every block from CASHDRAWER to Size is read without a null check, so
        // each is required.
        NSNumber m = (NSNumber) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("m");
        NSString parameter = (NSString) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("parameter");
        NSNumber t1 = (NSNumber) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("t1");
        NSNumber t2 = (NSNumber) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("t2");
        OptionalCommandEntity.Cashdrawer cashdrawer = new OptionalCommandEntity.Cashdrawer();
        cashdrawer.setParameter(parameter.toString());
        // The NSNumber is turned into text and parsed back. An integer 255 gives "255" and
        // Integer.valueOf returns 255. A stored real number would give text with a decimal point
        // and throw NumberFormatException.
        cashdrawer.setM(Integer.valueOf(m.toString()));
        cashdrawer.setT1(Integer.valueOf(t1.toString()));
        cashdrawer.setT2(Integer.valueOf(t2.toString()));
        optionalCommand.setCashdrawer(cashdrawer);

        // DENSITY n is stored as text, not as a number: buildOptionalCommand takes it straight
        // from the settings map as a String, and saveTscParameter writes it unchanged.
        NSString densityN = (NSString) ((NSDictionary) optional.objectForKey("DENSITY")).objectForKey("n");
        OptionalCommandEntity.Density density = new OptionalCommandEntity.Density();
        density.setN(densityN.toString());
        optionalCommand.setDensity(density);

        // DIRECTION n is cast to NSString. buildOptionalCommand stores an empty string here, so a
        // default template still satisfies the cast.
        NSString directionN = (NSString) ((NSDictionary) optional.objectForKey("DIRECTION")).objectForKey("n");
        OptionalCommandEntity.Direction direction = new OptionalCommandEntity.Direction();
        direction.setN(directionN.toString());
        optionalCommand.setDirection(direction);

        // GAP holds two text values. buildOptionalCommand fills m from the gap setting and n from
        // the gap_offset setting, and both are round-tripped as strings.
        NSString gapM = (NSString) ((NSDictionary) optional.objectForKey("GAP")).objectForKey("m");
        NSString gapN = (NSString) ((NSDictionary) optional.objectForKey("GAP")).objectForKey("n");
        OptionalCommandEntity.Gap gap = new OptionalCommandEntity.Gap();
        gap.setM(gapM.toString());
        gap.setN(gapN.toString());
        optionalCommand.setGap(gap);

        // REFERENCE x and y are strings, matching the reference_x and reference_y settings they
        // come from.
        NSString referenceX = (NSString) ((NSDictionary) optional.objectForKey("REFERENCE")).objectForKey("x");
        NSString referenceY = (NSString) ((NSDictionary) optional.objectForKey("REFERENCE")).objectForKey("y");
        OptionalCommandEntity.Reference reference = new OptionalCommandEntity.Reference();
        reference.setX(referenceX.toString());
        reference.setY(referenceY.toString());
        optionalCommand.setReference(reference);

        // The key contains a space, "SET CUTTER", and must match the key in saveTscParameter
        // character for character. loadEscParameter uses a different key, "CUTTER", for the same
        // entity.
        NSString cutterParameter = (NSString) ((NSDictionary) optional.objectForKey("SET CUTTER")).objectForKey("parameter");
        OptionalCommandEntity.Cutter cutter = new OptionalCommandEntity.Cutter();
        cutter.setParameter(cutterParameter.toString());
        optionalCommand.setCutter(cutter);

        // The PEEL and TEAR blocks are written from buildOptionalCommand's tear setting. At most
        // one of them is ON for tear values 0, 1 and 2.
        NSString peelParameter = (NSString) ((NSDictionary) optional.objectForKey("SET PEEL")).objectForKey("parameter");
        OptionalCommandEntity.Peel peel = new OptionalCommandEntity.Peel();
        peel.setParameter(peelParameter.toString());
        optionalCommand.setPeel(peel);

        NSString tearParameter = (NSString) ((NSDictionary) optional.objectForKey("SET TEAR")).objectForKey("parameter");
        OptionalCommandEntity.Tear tear = new OptionalCommandEntity.Tear();
        tear.setParameter(tearParameter.toString());
        optionalCommand.setTear(tear);

        // SOUND mixes kinds: interval and level are numbers, written through Integer.valueOf in
        // saveTscParameter, while parameter is text. buildOptionalCommand's defaults give interval
        // 1000 and level 1.
        NSNumber interval = (NSNumber) ((NSDictionary) optional.objectForKey("SOUND")).objectForKey("interval");
        NSNumber soundLevel = (NSNumber) ((NSDictionary) optional.objectForKey("SOUND")).objectForKey("level");
        NSString soundParameter = (NSString) ((NSDictionary) optional.objectForKey("SOUND")).objectForKey("parameter");
        OptionalCommandEntity.Sound sound = new OptionalCommandEntity.Sound();
        sound.setParameter(soundParameter.toString());
        sound.setInterval(Integer.valueOf(interval.toString()));
        sound.setLevel(Integer.valueOf(soundLevel.toString()));
        optionalCommand.setSound(sound);

        // SPEED n is the raw speed setting string from the database map.
        NSString speedN = (NSString) ((NSDictionary) optional.objectForKey("SPEED")).objectForKey("n");
        OptionalCommandEntity.Speed speed = new OptionalCommandEntity.Speed();
        speed.setN(speedN.toString());
        optionalCommand.setSpeed(speed);

        // The key is "Size" with a capital S, unlike the upper-case command keys beside it. Width
        // and height are strings, built from the int pair returned by getLabelSize.
        NSString sizeWidth = (NSString) ((NSDictionary) optional.objectForKey("Size")).objectForKey("width");
        NSString sizeHeight = (NSString) ((NSDictionary) optional.objectForKey("Size")).objectForKey("height");
        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        size.setWidth(sizeWidth.toString());
        size.setHeight(sizeHeight.toString());
        optionalCommand.setSize(size);

        // Copies is the only optional block read with null checks. A file without it leaves copies
        // unset here, and saveTscParameter then fills n from the print setting when the template
        // is saved again.
        NSDictionary copiesDict = (NSDictionary) optional.objectForKey("Copies");
        if (copiesDict != null) {
            NSString copiesN = (NSString) copiesDict.objectForKey("n");
            if (copiesN != null) {
                OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
                copies.setN(copiesN.toString());
                optionalCommand.setCopies(copies);
            }
        }
        typeBean.setOptionalCommand(optionalCommand);

        // Type is required and cast to NSString. readPrinterType reads the same entry.
        typeBean.setType(((NSString) root.objectForKey("Type")).toString());
        // background is optional. saveTscParameter writes it only when the text is non-empty, so
        // an absent key means no background.
        NSString background = (NSString) root.objectForKey("background");
        if (background != null) {
            typeBean.setBackground(background.toString());
        }
        // paperDirection is stored as the text "true" or "false". Boolean.parseBoolean returns
        // true only for "true" in any letter case, so any other text becomes false. An absent key
        // defaults to true.
        NSString paperDirection = (NSString) root.objectForKey("paperDirection");
        if (paperDirection != null) {
            typeBean.setPaperDirection(Boolean.parseBoolean(paperDirection.toString()));
        } else {
            typeBean.setPaperDirection(true);
        }
        List<UnitEntity> unitEntities = new ArrayList<>();

        // Unit is required. Its elements are read in order, so unitEntities keeps the same order
        // as the saved array.
        NSArray unitArray = (NSArray) root.objectForKey("Unit");
        int unitCount = unitArray.count();
        for (int i = 0; i < unitCount; i++) {
            UnitEntity unit = new UnitEntity();
            // Each element must be a dictionary. get is the Map lookup on NSDictionary, and it
            // returns null for an absent key.
            NSDictionary unitDict = (NSDictionary) unitArray.objectAtIndex(i);
            // name is required: name.toString throws NullPointerException when it is missing. x
            // and y are optional at this level, and rotation is fetched for every unit but is only
            // used by the TEXT, BARCODE and QRCODE branches.
            NSObject name = unitDict.get("name");
            NSObject x = unitDict.get("x");
            NSObject y = unitDict.get("y");
            NSObject rotation = unitDict.get("rotation");
            unit.setName(name.toString());
            // A missing x or y leaves the setter uncalled, so the entity keeps whatever default
            // UnitEntity gives it.
            if (null != x) {
                unit.setX(Integer.valueOf(x.toString()));
            }
            if (null != y) {
                unit.setY(Integer.valueOf(y.toString()));
            }
            // NSString.equals compares the stored text, so dispatch is by exact, case-sensitive
            // name. "TEXT" matches, "text" falls through to the final else, which returns null.
            if (name.equals(new NSString("TEXT"))) {
                NSObject content = unitDict.get("content");
                NSObject font = unitDict.get("font");
                NSObject fontStyle = unitDict.get("fontStyle");
                NSObject xmult = unitDict.get("x-multiplication");
                NSObject ymult = unitDict.get("y-multiplication");
                NSObject gravity = unitDict.get("gravity");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject degree = unitDict.get("degree");
                NSObject fontSize = unitDict.get("fontSize");
                NSObject fontType = unitDict.get("fontType");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");

                NSObject recursion = unitDict.get("Recursion");
                NSObject recursionNum = unitDict.get("recursion_num");
                // For TEXT, content, font, both multiplications and rotation are required: each is
                // dereferenced without a null check, and saveTscParameter always writes them.
                unit.setContent(content.toString());
                unit.setFont(font.toString());
                unit.setxMultiplication(Integer.valueOf(xmult.toString()));
                unit.setyMultiplication(Integer.valueOf(ymult.toString()));
                // rotation goes through toJavaObject before toString. For an integer NSNumber this
                // is the boxed number's decimal text, e.g. 90 gives "90".
                unit.setRotation(Integer.valueOf(rotation.toJavaObject().toString()));
                if (null != fontStyle) {
                    unit.setFontStyle(Integer.valueOf(fontStyle.toJavaObject().toString()));
                }
                if (null != gravity) {
                    // gravity is parsed with parseInt on the NSNumber's text. saveTscParameter
                    // always writes gravity for TEXT, but older-shaped dictionaries without it
                    // still load.
                    unit.setGravity(Integer.parseInt(gravity.toString()));
                }
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                // The saver omits degree when it is 0, so an absent key here stands for zero
                // rotation and the entity keeps its default.
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (null != fontSize) {
                    // fontSize is omitted by the saver when it is 0, so only non-zero sizes are
                    // restored from the file.
                    unit.setFontSize(Integer.valueOf(fontSize.toJavaObject().toString()));
                }
                if (null != fontStyle) {
                    unit.setFontStyle(Integer.valueOf(fontStyle.toJavaObject().toString()));
                }

                // fontType is written only when non-null, and is read back as plain text.
                if (fontType != null) {
                    unit.setFontType(String.valueOf(fontType.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    // scaleX and scaleY are saved as Float values and read back through their
                    // text. A saved 1.5 becomes "1.5", then 1.5f.
                    unit.setScaleX(Float.parseFloat(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.parseFloat(scaleY.toJavaObject().toString()));
                }

                // Recursion is saved as a Boolean, so toJavaObject yields a Boolean whose text is
                // "true" or "false" for parseBoolean.
                if (recursion != null) {
                    unit.setRecursion(Boolean.parseBoolean(recursion.toJavaObject().toString()));
                }
                // recursion_num is always written for TEXT by the saver. It is still read under a
                // null check so dictionaries without it load.
                if (recursionNum != null) {
                    unit.setRecursion_num(Integer.valueOf(recursionNum.toJavaObject().toString()));
                }

            } else if (name.equals(new NSString("BARCODE"))) {
                // BARCODE stores its payload under "code", not "content". code, code-type, height,
                // human-readable, narrow, rotation and wide are required because they are
                // dereferenced directly.
                NSObject content = unitDict.get("code");
                NSObject codeType = unitDict.get("code-type");
                NSObject height = unitDict.get("height");
                NSObject humanReadable = unitDict.get("human-readable");
                NSObject narrow = unitDict.get("narrow");
                NSObject wide = unitDict.get("wide");
                NSObject topText = unitDict.get("toptext");
                NSObject bottomText = unitDict.get("bottomtext");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject degree = unitDict.get("degree");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");

                NSObject showContent = unitDict.get("showContent");
                NSObject recursion = unitDict.get("Recursion");
                NSObject recursionNum = unitDict.get("recursion_num");
                unit.setCode(content.toString());
                unit.setCodeType(codeType.toString());
                unit.setHeight(Integer.valueOf(height.toString()));
                unit.setHumanReadable(Integer.valueOf(humanReadable.toString()));
                unit.setNarrow(Integer.valueOf(narrow.toString()));
                // Here rotation is parsed from the NSNumber's own text rather than through
                // toJavaObject. For integer values both give the same digits.
                unit.setRotation(Integer.valueOf(rotation.toString()));
                unit.setWide(Integer.valueOf(wide.toString()));
                // toptext and bottomtext are optional, and are skipped when absent.
                if (null != topText) {
                    unit.setTopText(topText.toString());
                }
                if (null != bottomText) {
                    unit.setBottomText(bottomText.toString());
                }
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (showContent != null) {
                    // showContent is written by autoboxing a boolean, so the stored value is a
                    // boolean number whose Java form prints as "true" or "false".
                    unit.setShowContent(Boolean.valueOf(showContent.toJavaObject().toString()));
                }
                if (recursion != null) {
                    unit.setRecursion(Boolean.parseBoolean(recursion.toJavaObject().toString()));
                }
                if (recursionNum != null) {
                    unit.setRecursion_num(Integer.valueOf(recursionNum.toJavaObject().toString()));
                }

            } else if (name.equals(new NSString("QRCODE"))) {
                // For TSC templates a QR code's text lives under "content". createQrcodeUnit puts
                // it there for every command type except ESC. cellwidth, content, ecclever, mode
                // and rotation are required.
                NSObject cellWidth = unitDict.get("cellwidth");
                NSObject content = unitDict.get("content");
                NSObject level = unitDict.get("ecclever");
                NSObject mode = unitDict.get("mode");
                NSObject topText = unitDict.get("toptext");
                NSObject bottomText = unitDict.get("bottomtext");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject degree = unitDict.get("degree");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                unit.setCellWidth(Integer.valueOf(cellWidth.toString()));
                unit.setContent(content.toString());
                // ecclever and mode are kept as text, as passed to createQrcodeUnit.
                unit.setEcclever(level.toString());
                unit.setMode(mode.toString());
                unit.setRotation(Integer.valueOf(rotation.toString()));
                if (topText != null) {
                    unit.setTopText(topText.toString());
                }
                if (bottomText != null) {
                    unit.setBottomText(bottomText.toString());
                }
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("PICTURE")) || name.equals(new NSString("RESIMAGE"))) {
                // PICTURE and RESIMAGE share one branch here. Only path is required, and the view
                // size, scales and degree are restored only when present.
                NSObject path = unitDict.get("path");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                NSObject degree = unitDict.get("degree");
                unit.setPath(path.toString());
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("BOX"))) {
                // BOX keeps its own start and end corners and a line thickness, all required.
                // saveTscParameter writes no x or y for BOX, so those stay unset.
                NSObject xStart = unitDict.get("xstart");
                NSObject yStart = unitDict.get("ystart");
                NSObject xEnd = unitDict.get("xend");
                NSObject yEnd = unitDict.get("yend");
                NSObject linethickness = unitDict.get("linethickness");
                unit.setxStart(Integer.parseInt(xStart.toString()));
                unit.setyStart(Integer.parseInt(yStart.toString()));
                unit.setxEnd(Integer.parseInt(xEnd.toString()));
                unit.setyEnd(Integer.parseInt(yEnd.toString()));
                unit.setThickness(Integer.parseInt(linethickness.toString()));
            } else if (name.equals(new NSString("BAR"))) {
                // BAR reads x and y a second time and requires them, although the generic read
                // above treats them as optional.
                NSObject xtext = unitDict.get("x");
                NSObject ytext = unitDict.get("y");
                NSObject width = unitDict.get("width");
                NSObject height = unitDict.get("height");
                // width and height go to the bar-specific fields, not to the wide and height
                // fields used by barcodes and graphs.
                unit.setX(Integer.valueOf(xtext.toString()));
                unit.setY(Integer.valueOf(ytext.toString()));
                unit.setBarWidth(Integer.valueOf(width.toString()));
                unit.setBarHeight(Integer.valueOf(height.toString()));
            } else if (name.equals(new NSString("REVERSE"))) {
                // REVERSE describes an area by start point plus width and height, all required.
                NSObject xstart = unitDict.get("xstart");
                NSObject ystart = unitDict.get("ystart");
                NSObject xwidth = unitDict.get("xwidth");
                NSObject yheight = unitDict.get("yheight");
                unit.setxStart(Integer.valueOf(xstart.toString()));
                unit.setyStart(Integer.valueOf(ystart.toString()));
                unit.setxWidth(Integer.valueOf(xwidth.toString()));
                unit.setyHeight(Integer.valueOf(yheight.toString()));
            } else if (name.equals(new NSString("GRAPH"))) {
                // Every GRAPH key is optional, since the saver omits zero sizes and a null code.
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                NSObject degree = unitDict.get("degree");
                NSObject width = unitDict.get("width");
                NSObject lineWidth = unitDict.get("lineWidth");
                NSObject height = unitDict.get("height");
                NSObject code = unitDict.get("code");
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (lineWidth != null) {
                    unit.setLineWidth(Integer.valueOf(lineWidth.toJavaObject().toString()));
                }
                if (height != null) {
                    unit.setHeight(Integer.valueOf(height.toJavaObject().toString()));
                }
                // The stored key is "width", but it fills the wide field, the same field
                // createGraphUnit sets.
                if (width != null) {
                    unit.setWide(Integer.valueOf(width.toJavaObject().toString()));
                }

                // code holds the graph type as decimal text. createGraphUnit writes type 2 as "2",
                // and it is read back here as that string.
                if (code != null) {
                    unit.setCode(code.toJavaObject().toString());
                }
            } else if (name.equals(new NSString("TABLE"))) {
                // TABLE uses the capitalised keys ScaleX and ScaleY, unlike every other unit's
                // scaleX and scaleY. The saver writes these same capitalised keys.
                NSObject row = unitDict.get("row");
                NSObject col = unitDict.get("col");
                NSObject textsize = unitDict.get("textsize");
                NSObject scaleX = unitDict.get("ScaleX");
                NSObject scaleY = unitDict.get("ScaleY");
                NSObject degree = unitDict.get("degree");
                // data is read without a null check. A TABLE entry with no data array throws
                // NullPointerException at data.count().
                NSArray data = (NSArray) unitDict.objectForKey("data");
                List<MainActivity.DataItem> items;
                items = new ArrayList<>();
                // Each cell text becomes a DataItem whose id is its index. For data ["a", "b"] the
                // items are (0, "a") and (1, "b"). Ids are not stored in the file, so they always
                // follow array position after a load.
                for (int j = 0; j < data.count(); j++) {
                    String text = data.objectAtIndex(j).toString();
                    int id = j;

                    items.add(new MainActivity.DataItem(id, text));
                }
                if (null != row) {
                    // row, col and textsize are parsed from their NSNumber text. textsize fills
                    // the fontSize field, matching createTableUnit.
                    unit.setRow(Integer.valueOf(row.toString()));
                }
                if (null != col) {
                    unit.setCol(Integer.valueOf(col.toString()));
                }
                if (null != textsize) {
                    unit.setFontSize(Integer.valueOf(textsize.toString()));
                }

                // An empty data array leaves the table text unset instead of storing an empty
                // list.
                if (items.size() != 0) {
                    unit.setTableText(items);
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else {
                // An unrecognised unit name makes the whole load return null, and units read so
                // far are discarded.
                return null;
            }
            // A unit is added only after its branch completes, so a throw partway through a unit
            // leaves nothing partial in the list.
            unitEntities.add(unit);
        }
        // Units are attached last, after every unit in the array has been read.
        typeBean.setUnit(unitEntities);
        return typeBean;
    }


    /**
     * tsc
     * GRAPH
     *
     * @param wide      图形宽
     * @param height    图形高度
     * @param lineWidth 线宽
     * @param x         x坐标
     * @param y         y坐标
     */
    public static UnitEntity createGraphUnit(int type, int wide, int height, int lineWidth, int x, int y) {
        // Builds a GRAPH unit in the shape loadPrinterParameter and loadEscParameter read back.
        // type is turned into text, e.g. 3 becomes "3", and saved under code.
        UnitEntity unit = new UnitEntity();
        unit.setName("GRAPH");
        unit.setWide(wide);
        unit.setHeight(height);
        unit.setLineWidth(lineWidth);
        unit.setCode(type + "");
        unit.setX(x);
        unit.setY(y);
        return unit;
    }

    /**
     * tsc
     * <p>
     * 创建一个表格，根据传入的数据
     */
    public static UnitEntity createTableUnit(int row, int col, int x, int y, List<MainActivity.DataItem> tableText, int textSize, int scaleX, int scaleY, float rotation) {
        // Builds a TABLE unit. The int scale factors widen to float on their way into the float
        // scale fields, so 2 is saved as 2.0. rotation goes to degree, which is the key the table
        // loaders read.
        UnitEntity unit = new UnitEntity();
        unit.setName("TABLE");
        unit.setRow(row);
        unit.setCol(col);
        unit.setX(x);
        unit.setY(y);
        unit.setTableText(tableText);
        unit.setFontSize(textSize);
        unit.setScaleX(scaleX);
        unit.setScaleY(scaleY);
        unit.setDegree(rotation);
        return unit;
    }

    /**
     * 创建一个图片
     *
     * @param x               图片相对于x坐标
     * @param y               图片相对于y坐标
     */
    public static UnitEntity createPictureUnit(String pictureFilePath, int x, int y) {
        // Builds a PICTURE unit with only a path and position. The view size, scales and degree
        // stay at their defaults, so the savers skip the zero values.
        UnitEntity unit = new UnitEntity();
        unit.setName("PICTURE");
        unit.setPath(pictureFilePath);
        unit.setX(x);
        unit.setY(y);
        return unit;
    }

    /**
     * 创建一个文本，并配置位置
     *
     * @param text            文本内容
     * @param fontSize        字体大小
     * @param rotation        旋转角度
     * @param font            字体
     * @param x               文本相对于x坐标
     * @param y               文本相对于y坐标
     * @param xMultiplication x方向放大倍数
     * @param yMultiplication y方向放大倍数
     * @param gravity         视图位置
     */
    public static UnitEntity createTextUnit(String text, int fontSize, int rotation, String font, int x, int y, int xMultiplication, int yMultiplication, int gravity, boolean isRecursion, int recursionNum) {
        // Builds a TEXT unit with every field the TSC loader requires: content, font, both
        // multiplications and rotation. fontSize and recursion data are set as well.
        UnitEntity unit = new UnitEntity();
        unit.setName("TEXT");
        unit.setFontSize(fontSize);
        unit.setContent(text);
        unit.setFont(font);
        unit.setRotation(rotation);
        unit.setX(x);
        unit.setY(y);
        unit.setxMultiplication(xMultiplication);
        unit.setyMultiplication(yMultiplication);
        unit.setGravity(gravity);
        unit.setRecursion(isRecursion);
        unit.setRecursion_num(recursionNum);
        return unit;
    }

    /**
     * 创建一个二维码，传入信息，格式大小，清晰度，相对坐标信息
     * <p>
     * CellWidth width of the cells in the barcode
     * ecclever Error correction level (L, M, Q, H)
     * mode Character mode (A Automatic, M Manual)
     * content The string to actually encode
     *
     * @param cellWidth  单元宽度
     * @param ecclever   错误校验方式
     * @param mode       字符模式
     * @param content    二维码内容
     * @param rotation   旋转角度
     * @param top        顶部文本
     * @param bottom     底部文本
     * @param x          二维码自身x坐标
     * @param y          二维码自身y坐标
     * @param qrCodeMode esc专用
     */
    public static UnitEntity createQrcodeUnit(String content, int cellWidth, String ecclever, String mode, int rotation, int x, int y, String top, String bottom, MessageUtils.CommandType qrCodeMode) {
        // Builds a QRCODE unit. The text goes to code for ESC and to content otherwise, which is
        // where loadEscParameter and loadPrinterParameter look for it. A null qrCodeMode throws
        // NullPointerException at the equals call.
        UnitEntity unit = new UnitEntity();
        unit.setCellWidth(cellWidth);
        unit.setEcclever(ecclever);
        unit.setMode(mode);
        unit.setName("QRCODE");
        unit.setRotation(rotation);
        unit.setX(x);
        unit.setY(y);
        unit.setTopText(top);
        unit.setBottomText(bottom);
        if (qrCodeMode.equals(MessageUtils.CommandType.ESC)) {
            unit.setCode(content);
        } else {
            unit.setContent(content);
        }
        return unit;
    }

    /**
     * 创建一个条码，传入信息，高度，宽度，相对坐标信息
     *
     * @param code         编码内容
     * @param codeType     编码类型
     * @param height       条码高度
     * @param humanReadable 是否显示文本
     * @param narrow       窄条
     * @param rotation     旋转角度
     * @param wide         宽条
     * @param x            x方向位置
     * @param y            y方向位置
     * @param top          顶部文本
     * @param bottom       底部文本
     * @param isRecursion  是否重复打印
     * @param recursionNum 重复打印次数
     */
    public static UnitEntity createBarcodeUnit(String code, String codeType, int height, int humanReadable, int narrow, int rotation, int wide, int x, int y, String top, String bottom, boolean isRecursion, int recursionNum) {
        // Builds a BARCODE unit with every field that loadPrinterParameter requires for barcodes,
        // including narrow and rotation, which the ESC loader does not read.
        UnitEntity unit = new UnitEntity();
        unit.setName("BARCODE");
        unit.setCode(code);
        unit.setCodeType(codeType);
        unit.setHeight(height);
        unit.setHumanReadable(humanReadable);
        unit.setNarrow(narrow);
        unit.setRotation(rotation);
        unit.setWide(wide);
        unit.setX(x);
        unit.setY(y);
        unit.setTopText(top);
        unit.setBottomText(bottom);
        unit.setRecursion(isRecursion);
        unit.setRecursion_num(recursionNum);
        return unit;
    }

    /**
     * 复制模板文件，源文件不存在时使用系统默认的模板。
     *
     * @param sourcePath    默认模板文件路径
     * @param savePath      写出的模板文件路径
     * @return true
     */
    public static boolean copyFile(Context context, String sourcePath, String savePath) throws IOException {
        // When sourcePath does not exist, the bundled raw resource is copied instead.
        // FileOutputStream replaces any file already at savePath.
        InputStream inputStream = null;
        // Only existence is tested. An existing path that cannot be read throws IOException from
        // FileInputStream instead of falling back to the raw resource.
        File file = new File(sourcePath);
        if (file.exists()) {
            inputStream = new FileInputStream(file);
        } else {
            inputStream = context.getResources().openRawResource(R.raw.gprinter);
        }
        // bytesRead starts at 0 only so it has a value before the first read. The loop overwrites
        // it before it is used.
        int bytesRead = 0; //读取的字节数
        byte[] buffer = new byte[1024];
        OutputStream out = new FileOutputStream(savePath);
        // Copies in 1024-byte chunks until read returns -1. Each write covers only bytesRead bytes,
        // so 2500 bytes go out as 1024, 1024 and 452.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        out.close();
        inputStream.close();
        // Returns true on every path that completes, and failures surface as IOException instead
        // of false.
        return true;
    }

    /**
     * tsc
     * 创建一个xml文件，用于保存打印内容
     *
     * @param typeBean 打印机参数对象
     * @param fileName 模板文件名
     * @param mode     为true时写入专用目录，否则写入应用内部目录
     */
    public static boolean saveTscParameter(Context context, PrinterParameter typeBean, String fileName, boolean mode) throws IOException {
        // Writes a TSC template in the shape loadPrinterParameter reads. FixedCommand, the
        // optional command blocks, Unit and the Type all come from typeBean, so its fixed command
        // list, optional commands and unit list must be set first.
        NSDictionary root = new NSDictionary();
        String type = typeBean.getType();
        // getFixedCommand must return a list, as createDefaultTscParameter provides. The size
        // fixes the NSArray length before filling.
        int fixedCommandSize = typeBean.getFixedCommand().size();
        Logger.debug("@", "fixedCommandSize=" + fixedCommandSize);
        // The NSArray is created with its final length and filled slot by slot with setValue.
        NSArray fixedArray = new NSArray(fixedCommandSize);
        for (int i = 0; i < fixedCommandSize; i++) {
            NSString fixed = new NSString(typeBean.getFixedCommand().get(i));
            fixedArray.setValue(i, fixed);
        }
        root.put("FixedCommand", fixedArray);
        NSDictionary optional = new NSDictionary();

        NSDictionary cashdrawer = new NSDictionary();
        OptionalCommandEntity.Cashdrawer cashdrawerBean = typeBean.getOptionalCommand().getCashdrawer();

        // dd-plist wraps an Integer as an NSNumber when it is stored in a dictionary. This is why
        // loadPrinterParameter casts m, t1 and t2 to NSNumber, while the String parameter becomes
        // an NSString.
        cashdrawer.put("m", Integer.valueOf(cashdrawerBean.getM()));
        cashdrawer.put("parameter", cashdrawerBean.getParameter());
        cashdrawer.put("t1", Integer.valueOf(cashdrawerBean.getT1()));
        cashdrawer.put("t2", Integer.valueOf(cashdrawerBean.getT2()));

        NSDictionary density = new NSDictionary();
        // The density value is a String, so it is stored as an NSString, which matches the cast in
        // loadPrinterParameter.
        density.put("n", typeBean.getOptionalCommand().getDensity().getN());

        NSDictionary direction = new NSDictionary();
        direction.put("n", typeBean.getOptionalCommand().getDirection().getN());

        NSDictionary gap = new NSDictionary();
        OptionalCommandEntity.Gap gapBean = typeBean.getOptionalCommand().getGap();
        gap.put("m", gapBean.getM());
        gap.put("n", gapBean.getN());

        NSDictionary reference = new NSDictionary();
        OptionalCommandEntity.Reference referenceBean = typeBean.getOptionalCommand().getReference();
        reference.put("x", referenceBean.getX());
        reference.put("y", referenceBean.getY());

        NSDictionary cutter = new NSDictionary();
        cutter.put("parameter", typeBean.getOptionalCommand().getCutter().getParameter());

        NSDictionary peel = new NSDictionary();
        peel.put("parameter", typeBean.getOptionalCommand().getPeel().getParameter());

        NSDictionary tear = new NSDictionary();
        tear.put("parameter", typeBean.getOptionalCommand().getTear().getParameter());

        NSDictionary sound = new NSDictionary();
        OptionalCommandEntity.Sound soundBean = typeBean.getOptionalCommand().getSound();
        // interval and level are boxed Integers, stored as numbers. parameter is text, which
        // matches the mixed casts of the SOUND block when loading.
        sound.put("interval", Integer.valueOf(soundBean.getInterval()));
        sound.put("level", Integer.valueOf(soundBean.getLevel()));
        sound.put("parameter", soundBean.getParameter());

        NSDictionary speed = new NSDictionary();
        speed.put("n", typeBean.getOptionalCommand().getSpeed().getN());

        NSDictionary size = new NSDictionary();
        OptionalCommandEntity.Size sizeBean = typeBean.getOptionalCommand().getSize();
        size.put("width", sizeBean.getWidth());
        size.put("height", sizeBean.getHeight());

        NSDictionary copiesDict = new NSDictionary();
        OptionalCommandEntity.Copies copiesBean = typeBean.getOptionalCommand().getCopies();
        // When the entity has no Copies, the count comes from the print setting in the database,
        // so a saved file always contains a Copies block.
        if (copiesBean != null) {
            copiesDict.put("n", copiesBean.getN());
        } else {
            Map<String, String> map = LabelDatabaseUtil.getPrintSettings(context);
            OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
            copies.setN(map.get("print"));
            copiesDict.put("n", copies.getN());
        }

        // These key strings, including the spaced "SET CUTTER", "SET PEEL" and "SET TEAR", must
        // match those in loadPrinterParameter exactly.
        optional.put("CASHDRAWER", cashdrawer);
        optional.put("DENSITY", density);
        optional.put("DIRECTION", direction);
        optional.put("GAP", gap);
        optional.put("REFERENCE", reference);
        optional.put("SET CUTTER", cutter);
        optional.put("SET PEEL", peel);
        optional.put("SET TEAR", tear);
        optional.put("SOUND", sound);
        optional.put("SPEED", speed);
        optional.put("Size", size);
        optional.put("Copies", copiesDict);

        root.put("OptionalCommand", optional);
        root.put("Type", type);

        // TextUtils.isEmpty treats null and "" alike, so either leaves background out of the file
        // and the loader then leaves it unset.
        if (!TextUtils.isEmpty(typeBean.getBackground())) {
            root.put("background", typeBean.getBackground());
        }
        // The flag is written as the text "true" or "false", which the loader parses back with
        // Boolean.parseBoolean.
        if (!TextUtils.isEmpty(String.valueOf(typeBean.isPaperDirection() + ""))) {
            root.put("paperDirection", typeBean.isPaperDirection() + "");
        }

        List<UnitEntity> unitEntityList = typeBean.getUnit();
        int unitCount = unitEntityList.size();
        NSArray unitArray = new NSArray(unitCount);
        // i runs alongside the enhanced for loop and counts every unit, so the unit at list index
        // k always goes to slot k of unitArray.
        int i = 0;
        for (UnitEntity unit : unitEntityList) {
            NSDictionary unitBean = new NSDictionary();
            String name = unit.getName();
            if ("TEXT".equals(name)) {
                // getBytes encodes with the platform default charset, which is UTF-8 on Android,
                // so decoding those bytes as utf-8 rebuilds the same text for the NSString.
                unitBean.put("content", new NSString(unit.getContent().getBytes(), "utf-8"));
                unitBean.put("font", unit.getFont());
                unitBean.put("name", unit.getName());
                // rotation, both multiplications and font are always written because
                // loadPrinterParameter reads them without null checks.
                unitBean.put("rotation", Integer.valueOf(unit.getRotation()));
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("x-multiplication", Integer.valueOf(unit.getxMultiplication()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("y-multiplication", Integer.valueOf(unit.getyMultiplication()));
                unitBean.put("gravity", Integer.valueOf(unit.getGravity()));
                unitBean.put("fontStyle", Integer.valueOf(unit.getFontStyle()));

                // Recursion is stored as a boolean plist value, which the loader reads back
                // through toJavaObject and parseBoolean.
                unitBean.put("Recursion", Boolean.valueOf(unit.isRecursion()));
                unitBean.put("recursion_num", Integer.valueOf(unit.getRecursion_num()));

                if (unit.getFontType() != null) {
                    unitBean.put("fontType", unit.getFontType());
                }

                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                // Zero sizes are left out of the file. A viewWidth of 0 writes no key, and on load
                // the setter is skipped, so the entity's default stands in.
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }

                int fontSize = unit.getFontSize();
                if (fontSize != 0) {
                    unitBean.put("fontSize", Integer.valueOf(fontSize));
                }

                // The same omission applies to degree and the scales: 0.0 writes nothing, and 1.5
                // writes a real number that the loader reparses from its text.
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                float scaleX = unit.getScaleX();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(scaleX));
                }
                float scaleY = unit.getScaleY();
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(scaleY));
                }

                unitArray.setValue(i, unitBean);
            } else if ("BARCODE".equals(name)) {
                // BARCODE always writes code, code-type, height, human-readable, narrow, rotation
                // and wide, the fields loadPrinterParameter requires for this unit.
                unitBean.put("code", unit.getCode());
                unitBean.put("code-type", unit.getCodeType());
                unitBean.put("height", Integer.valueOf(unit.getHeight()));
                unitBean.put("human-readable", Integer.valueOf(unit.getHumanReadable()));
                unitBean.put("name", unit.getName());
                unitBean.put("narrow", Integer.valueOf(unit.getNarrow()));
                unitBean.put("rotation", Integer.valueOf(unit.getRotation()));
                unitBean.put("wide", Integer.valueOf(unit.getWide()));
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("toptext", unit.getTopText());
                unitBean.put("bottomtext", unit.getBottomText());
                // isShowContent returns a boolean that autoboxes to Boolean, which is stored as a
                // boolean plist value.
                unitBean.put("showContent", unit.isShowContent());
                unitBean.put("Recursion", Boolean.valueOf(unit.isRecursion()));
                unitBean.put("recursion_num", Integer.valueOf(unit.getRecursion_num()));

                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }

                unitArray.setValue(i, unitBean);
            } else if ("QRCODE".equals(name)) {
                // QRCODE writes content rather than code, because loadPrinterParameter requires
                // content for this unit.
                unitBean.put("cellwidth", Integer.valueOf(unit.getCellWidth()));
                unitBean.put("content", unit.getContent());
                unitBean.put("ecclever", unit.getEcclever());
                unitBean.put("mode", unit.getMode());
                unitBean.put("name", unit.getName());
                unitBean.put("rotation", Integer.valueOf(unit.getRotation()));
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("toptext", unit.getTopText());
                unitBean.put("bottomtext", unit.getBottomText());
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }

                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if ("PICTURE".equals(name)) {
                // A missing image file is only logged. The unit is still written with its path, so
                // the template saves either way.
                String path = unit.getPath();
                if (!(new File(path).exists())) {
                    Log.e(logTag, "图片路径不存在");
                }
                // PICTURE writes x and y explicitly, since the loader's generic x and y read is
                // the only place they are restored.
                unitBean.put("name", unit.getName());
                unitBean.put("path", unit.getPath());
                int x = unit.getX();
                int y = unit.getY();
                unitBean.put("x", Integer.valueOf(x));
                unitBean.put("y", Integer.valueOf(y));
                System.out.println("  -----?????  x = " + x + "\ty = " + y);
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                //高度为０不写入ｘｍｌ
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                System.out.println("---------------------------------------");
                unitArray.setValue(i, unitBean);
            } else if ("BOX".equals(name)) {
                // BOX writes its corners and thickness but no x or y, which matches the BOX branch
                // of the loader.
                unitBean.put("name", name);
                unitBean.put("xstart", Integer.valueOf(unit.getxStart()));
                unitBean.put("xend", Integer.valueOf(unit.getxEnd()));
                unitBean.put("ystart", Integer.valueOf(unit.getyStart()));
                unitBean.put("yend", Integer.valueOf(unit.getyEnd()));
                unitBean.put("linethickness", Integer.valueOf(unit.getThickness()));
                unitArray.setValue(i, unitBean);
            } else if ("BAR".equals(name)) {
                // BAR width and height come from the bar-specific fields and are stored under
                // plain width and height keys.
                unitBean.put("name", name);
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("width", Integer.valueOf(unit.getBarWidth()));
                unitBean.put("height", Integer.valueOf(unit.getBarHeight()));
                unitArray.setValue(i, unitBean);
            } else if ("REVERSE".equals(name)) {
                // REVERSE stores the start point and the extent, as the loader's REVERSE branch
                // expects.
                unitBean.put("name", name);
                unitBean.put("xstart", Integer.valueOf(unit.getxStart()));
                unitBean.put("ystart", Integer.valueOf(unit.getyStart()));
                unitBean.put("xwidth", Integer.valueOf(unit.getxWidth()));
                unitBean.put("yheight", Integer.valueOf(unit.getyHeight()));
                unitArray.setValue(i, unitBean);
            } else if ("RESIMAGE".equals(name)) {
                // RESIMAGE is written like PICTURE but without the file existence check. Both load
                // through the same branch.
                unitBean.put("name", unit.getName());
                unitBean.put("path", unit.getPath());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if ("GRAPH".equals(name)) {
                // GRAPH always writes name and position. Its size, line width and code are written
                // only when non-zero or non-null.
                unitBean.put("name", unit.getName());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));

                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                int width = unit.getWide();
                int height = unit.getHeight();
                int lineWidth = unit.getLineWidth();
                String code = unit.getCode();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                if (width != 0) {
                    // The wide field is stored under the key "width", and the GRAPH loaders map it
                    // back to wide.
                    unitBean.put("width", Integer.valueOf(unit.getWide()));
                }
                if (height != 0) {
                    unitBean.put("height", Integer.valueOf(unit.getHeight()));
                }
                if (code != null) {
                    unitBean.put("code", unit.getCode());
                }

                if (lineWidth != 0) {
                    unitBean.put("lineWidth", Integer.valueOf(unit.getLineWidth()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if (name.equals("TABLE")) {
                // Unlike other units, TABLE writes its scales and degree even when they are 0.
                // getTableText must return a list, because its size is read without a null check.
                unitBean.put("name", unit.getName());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("row", Integer.valueOf(unit.getRow()));
                unitBean.put("col", Integer.valueOf(unit.getCol()));
                unitBean.put("textsize", Integer.valueOf(unit.getFontSize()));
                unitBean.put("ScaleX", Float.valueOf(unit.getScaleX()));
                unitBean.put("ScaleY", Float.valueOf(unit.getScaleY()));
                unitBean.put("degree", Float.valueOf(unit.getDegree()));
                // Only each DataItem's text is written, as a string array. On load the ids are
                // rebuilt from the array position.
                NSArray d = new NSArray(unit.getTableText().size());
                for (int j = 0; j < unit.getTableText().size(); j++) {
                    d.setValue(j, unit.getTableText().get(j).text);
                }
                unitBean.put("data", d);
                unitArray.setValue(i, unitBean);
            }
            i++;
        }
        root.put("Unit", unitArray);

        // mode picks the directory: true writes under StoragePaths.DEDICATED_DIR, false under the
        // app's internal files directory. fileName is used as given, so it carries any extension.
        String outputName = mode ? StoragePaths.DEDICATED_DIR + File.separator + fileName : context.getFilesDir().getPath() + File.separator + fileName;
        // saveAsXML writes the dictionary as an XML property list, which is the format
        // PropertyListParser.parse reads back in the loaders.
        PropertyListParser.saveAsXML(root, new File(outputName));
        return true;
    }

    /**
     * tsc
     * 根据数据库配置信息，TSC的默认配置，构造一个默认的类
     */
    public static OptionalCommandEntity buildOptionalCommand(Context context) {
        // Every value is read from the print settings map. Integer.valueOf on an absent or
        // non-numeric entry throws NumberFormatException, so cash, cutter, tear and beep must all
        // be stored as numbers.
        Map<String, String> map = LabelDatabaseUtil.getPrintSettings(context);
        int cash = Integer.valueOf(map.get("cash"));
        // Any non-zero cash value gives "ON". For example, 0 gives "OFF", while 1 or 2 gives "ON".
        String cashParameter = cash == 0 ? "OFF" : "ON";
        String density = map.get("density");
        String gap = map.get("gap");
        String gapOffset = map.get("gap_offset");
        String referenceX = map.get("reference_x");
        String referenceY = map.get("reference_y");
        int cutter = Integer.valueOf(map.get("cutter"));
        String cutterParameter = cutter == 0 ? "OFF" : "ON";
        //0为全部关闭，1为PEEL，2为TEAR
        int tear = Integer.valueOf(map.get("tear"));
        String tearParameter = tear == 0 ? "OFF" : "ON";

        int beep = Integer.valueOf(map.get("beep"));
        String sound = beep == 0 ? "OFF" : "ON";
        String speed = map.get("speed");

        // getLabelSize returns width at index 0 and height at index 1, and both become decimal
        // text, e.g. 40 gives "40".
        int[] sizes = LabelDatabaseUtil.getLabelSize(context);
        String width = String.valueOf(sizes[0]);
        String height = String.valueOf(sizes[1]);
        String print = map.get("print");

        OptionalCommandEntity optionalCommand = new OptionalCommandEntity();

        OptionalCommandEntity.Cashdrawer cashdrawer = new OptionalCommandEntity.Cashdrawer();
        cashdrawer.setParameter(cashParameter);
        // The cash drawer timings and m are fixed values, not settings. Only the on or off
        // parameter comes from the database.
        cashdrawer.setT1(255);
        cashdrawer.setT2(255);
        cashdrawer.setM(0);

        OptionalCommandEntity.Density densityEntity = new OptionalCommandEntity.Density();
        densityEntity.setN(density);

        OptionalCommandEntity.Direction direction = new OptionalCommandEntity.Direction();
        // DIRECTION gets an empty string, which still satisfies the NSString cast when the
        // template is loaded.
        direction.setN("");

        OptionalCommandEntity.Gap gapEntity = new OptionalCommandEntity.Gap();
        gapEntity.setM(gap);
        gapEntity.setN(gapOffset);

        OptionalCommandEntity.Reference reference = new OptionalCommandEntity.Reference();
        reference.setX(referenceX);
        reference.setY(referenceY);

        OptionalCommandEntity.Cutter cutterEntity = new OptionalCommandEntity.Cutter();
        cutterEntity.setParameter(cutterParameter);

        OptionalCommandEntity.Tear tearEntity = new OptionalCommandEntity.Tear();
        OptionalCommandEntity.Peel peel = new OptionalCommandEntity.Peel();
        // tear 0 turns both off, 1 turns PEEL on, and 2 turns TEAR on. Values other than 0, 1 and
        // 2 match no branch and leave both parameters unset.
        if (tearParameter.equals("OFF")) {
            tearEntity.setParameter("OFF");
            peel.setParameter("OFF");
        } else if (tear == 1) {
            tearEntity.setParameter("OFF");
            peel.setParameter("ON");
        } else if (tear == 2) {
            tearEntity.setParameter("ON");
            peel.setParameter("OFF");
        }

        OptionalCommandEntity.Sound soundEntity = new OptionalCommandEntity.Sound();
        soundEntity.setParameter(sound);
        // Sound interval 1000 and level 1 are constants, and only the on or off parameter follows
        // the beep setting.
        soundEntity.setInterval(1000);
        soundEntity.setLevel(1);

        OptionalCommandEntity.Speed speedEntity = new OptionalCommandEntity.Speed();
        speedEntity.setN(speed);

        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        size.setWidth(width);
        size.setHeight(height);

        OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
        // Copies takes the print setting text as is, and saveTscParameter falls back to the same
        // setting when the copies are null.
        copies.setN(print);

        optionalCommand.setCashdrawer(cashdrawer);
        optionalCommand.setDensity(densityEntity);
        optionalCommand.setDirection(direction);
        optionalCommand.setGap(gapEntity);
        optionalCommand.setReference(reference);
        optionalCommand.setCutter(cutterEntity);
        optionalCommand.setPeel(peel);
        optionalCommand.setTear(tearEntity);
        optionalCommand.setSound(soundEntity);
        optionalCommand.setSpeed(speedEntity);
        optionalCommand.setSize(size);
        optionalCommand.setCopies(copies);

        return optionalCommand;
    }

    /**
     * esc
     */
    public static PrinterParameter loadEscParameter(Context context, String savePath) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {
        // ESC counterpart of loadPrinterParameter. It reads no FixedCommand, background or
        // paperDirection, and it uses the CUTTER key and a SOUND block with t, m and n instead of
        // the TSC layout.
        PrinterParameter typeBean = new PrinterParameter();
        File file = new File(savePath);
        // The root must be a dictionary, and OptionalCommand, CASHDRAWER, CUTTER, SOUND, Size,
        // Type and Unit are all required by the unchecked reads that follow.
        NSDictionary root = (NSDictionary) PropertyListParser.parse(new FileInputStream(file));
        OptionalCommandEntity optionalCommand = new OptionalCommandEntity();
        NSDictionary optional = (NSDictionary) root.objectForKey("OptionalCommand");
        NSNumber m = (NSNumber) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("m");
        NSString parameter = (NSString) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("parameter");
        NSNumber t1 = (NSNumber) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("t1");
        NSNumber t2 = (NSNumber) ((NSDictionary) optional.objectForKey("CASHDRAWER")).objectForKey("t2");
        OptionalCommandEntity.Cashdrawer cashdrawer = new OptionalCommandEntity.Cashdrawer();
        cashdrawer.setParameter(parameter.toString());
        cashdrawer.setM(Integer.valueOf(m.toString()));
        cashdrawer.setT1(Integer.valueOf(t1.toString()));
        cashdrawer.setT2(Integer.valueOf(t2.toString()));
        optionalCommand.setCashdrawer(cashdrawer);

        //切纸
        NSDictionary cutter = (NSDictionary) optional.objectForKey("CUTTER");
        NSString cutterParameter = (NSString) cutter.objectForKey("parameter");
        NSNumber cutterM = (NSNumber) cutter.objectForKey("m");
        OptionalCommandEntity.Cutter cutterEntity = new OptionalCommandEntity.Cutter();
        cutterEntity.setParameter(cutterParameter.toString());
        cutterEntity.setM(Integer.valueOf(cutterM.toString()));
        optionalCommand.setCutter(cutterEntity);

        //SOUND
        NSDictionary sound = (NSDictionary) optional.objectForKey("SOUND");
        NSNumber t = (NSNumber) sound.objectForKey("t");
        NSNumber soundM = (NSNumber) sound.objectForKey("m");
        NSNumber soundN = (NSNumber) sound.objectForKey("n");
        NSString soundParameter = (NSString) sound.objectForKey("parameter");
        OptionalCommandEntity.Sound soundEntity = new OptionalCommandEntity.Sound();
        soundEntity.setParameter(soundParameter.toString());
        soundEntity.setT(Integer.valueOf(t.toString()));
        soundEntity.setM(Integer.valueOf(soundM.toString()));
        soundEntity.setN(Integer.valueOf(soundN.toString()));
        optionalCommand.setSound(soundEntity);

        NSObject sizeWidth = ((NSDictionary) optional.objectForKey("Size")).objectForKey("width");
        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        // A null width falls back to "58".
        String w = sizeWidth == null ? "58" : sizeWidth.toString();
        size.setWidth(w);
        NSObject sizeHeight = ((NSDictionary) optional.objectForKey("Size")).objectForKey("height");
        // Height is optional here, unlike width, which falls back to a default.
        if (sizeHeight != null) {
            size.setHeight(sizeHeight.toString());
        }

        optionalCommand.setSize(size);
        //打印纸数量
        NSDictionary copiesDict = (NSDictionary) optional.objectForKey("Copies");
        if (copiesDict != null) {
            NSString copiesN = (NSString) copiesDict.objectForKey("n");
            if (copiesN != null) {
                OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
                copies.setN(copiesN.toString());
                optionalCommand.setCopies(copies);
            }
        }

        typeBean.setOptionalCommand(optionalCommand);

        // Type is required and must be text.
        typeBean.setType(((NSString) root.objectForKey("Type")).toString());

        List<UnitEntity> unitEntities = new ArrayList<>();

        NSArray unitArray = (NSArray) root.objectForKey("Unit");
        int unitCount = unitArray.count();
        for (int i = 0; i < unitCount; i++) {
            UnitEntity unit = new UnitEntity();
            NSDictionary unitDict = (NSDictionary) unitArray.objectAtIndex(i);
            // The ESC loop reads no rotation. As in the TSC loader, name is required and x and y
            // are optional.
            NSObject name = unitDict.get("name");
            NSObject x = unitDict.get("x");
            NSObject y = unitDict.get("y");
            unit.setName(name.toString());
            if (null != x) {
                unit.setX(Integer.valueOf(x.toString()));
            }
            if (null != y) {
                unit.setY(Integer.valueOf(y.toString()));
            }

            // For ESC TEXT only content is required, and every styling flag is optional.
            if (name.equals(new NSString("TEXT"))) {
                NSObject content = unitDict.get("content");
                NSObject font = unitDict.get("font");
                NSObject fontStyle = unitDict.get("fontStyle");
                NSObject fontType = unitDict.get("fontType");
                NSObject emphasized = unitDict.get("emphasized");
                NSObject doubleheight = unitDict.get("doubleheight");
                NSObject doublewidth = unitDict.get("doublewidth");
                NSObject underline = unitDict.get("underline");
                NSObject rotation90 = unitDict.get("rotation90");
                NSObject strike = unitDict.get("strike");
                NSObject upsizedown = unitDict.get("upsizedown");
                NSObject feedlines = unitDict.get("feedlines");

                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject degree = unitDict.get("degree");
                NSObject fontSize = unitDict.get("fontSize");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");

                NSObject recursion = unitDict.get("Recursion");
                NSObject recursionNum = unitDict.get("recursion_num");
                unit.setContent(content.toString());
                if (null != fontStyle) { //判空
                    unit.setFontStyle(Integer.valueOf(fontStyle.toJavaObject().toString()));
                }
                if (fontType != null) {
                    unit.setFontType(fontType.toJavaObject().toString());
                }
                if (font != null) {
                    unit.setFont(font.toString());
                }

                // The ESC style flags are stored as text by saveEscParameter and are restored as
                // text, not as booleans.
                if (emphasized != null) {
                    unit.setEmphaSized(emphasized.toString());
                }
                if (doubleheight != null) {
                    unit.setDoubleHeight(doubleheight.toString());
                }
                if (doublewidth != null) {
                    unit.setDoubleWidth(doublewidth.toString());
                }
                if (underline != null) {
                    unit.setUnderLine(underline.toString());
                }
                if (rotation90 != null) {
                    unit.setRotation90(rotation90.toString());
                }

                if (strike != null) {
                    unit.setStrike(strike.toString());
                }

                if (upsizedown != null) {
                    unit.setUpsizedown(upsizedown.toString());
                }

                if (feedlines != null) {
                    // feedlines is saved as a number and parsed back from its text.
                    unit.setFeedlines(Integer.valueOf(feedlines.toString()));
                }
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (fontSize != null) {
                    unit.setFontSize(Integer.valueOf(fontSize.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.parseFloat(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.parseFloat(scaleY.toJavaObject().toString()));
                }
                if (recursion != null) {
                    unit.setRecursion(Boolean.parseBoolean(recursion.toJavaObject().toString()));
                }
                if (recursionNum != null) {
                    unit.setRecursion_num(Integer.valueOf(recursionNum.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("BARCODE"))) {
                // ESC barcodes require code, code-type, human-readable, wide, height, x and y.
                // narrow and rotation are not read here.
                NSObject content = unitDict.get("code");
                NSObject codeType = unitDict.get("code-type");
                NSObject humanReadable = unitDict.get("human-readable");

                NSObject topText = unitDict.get("toptext");
                NSObject bottomText = unitDict.get("bottomtext");
                NSObject wide = unitDict.get("wide");
                NSObject height = unitDict.get("height");
                NSObject x1 = unitDict.get("x");
                NSObject y1 = unitDict.get("y");

                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject degree = unitDict.get("degree");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                NSObject showContent = unitDict.get("showContent");
                NSObject recursion = unitDict.get("Recursion");
                NSObject recursionNum = unitDict.get("recursion_num");
                unit.setCode(content.toString());
                unit.setCodeType(codeType.toString());
                unit.setHumanReadable(Integer.valueOf(humanReadable.toString()));
                if (null != topText) {
                    unit.setTopText(topText.toString());
                }
                if (null != bottomText) {
                    unit.setBottomText(bottomText.toString());
                }

                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }

                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (showContent != null) {
                    unit.setShowContent(Boolean.parseBoolean(showContent.toJavaObject().toString()));
                }
                if (recursion != null) {
                    unit.setRecursion(Boolean.parseBoolean(recursion.toJavaObject().toString()));
                }
                if (recursionNum != null) {
                    unit.setRecursion_num(Integer.valueOf(recursionNum.toJavaObject().toString()));
                }

                unit.setWide(Integer.valueOf(wide.toString()));
                unit.setHeight(Integer.valueOf(height.toString()));
                unit.setWide(Integer.valueOf(wide.toString()));
                // x and y are read again and required for barcodes, so a barcode dictionary
                // without them throws even though the generic read above skipped them.
                unit.setX(Integer.valueOf(x1.toString()));
                unit.setY(Integer.valueOf(y1.toString()));
            } else if (name.equals(new NSString("QRCODE"))) {
                // ESC QR codes may store code, content or both, and each is restored only when
                // present.
                NSObject cellWidth = unitDict.get("cellwidth");
                NSObject topText = unitDict.get("toptext");
                NSObject bottomText = unitDict.get("bottomtext");


                NSObject code = unitDict.get("code");
                NSObject height = unitDict.get("height");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");

                NSObject degree = unitDict.get("degree");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                // A missing cellwidth defaults to 4.
                if (cellWidth != null) {
                    unit.setCellWidth(Integer.valueOf(cellWidth.toString()));
                } else {
                    unit.setCellWidth(4);
                }
                if (code != null) {
                    unit.setCode(code.toString());
                }
                if (unitDict.get("content") != null) {
                    unit.setContent(unitDict.get("content").toString());
                }

                if (topText != null) {
                    unit.setTopText(topText.toString());
                }
                if (bottomText != null) {
                    unit.setBottomText(bottomText.toString());
                }
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }

                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                // height is required for ESC QR codes, and saveEscParameter always writes it.
                unit.setHeight(Integer.valueOf(height.toString()));
            } else if (name.equals(new NSString("PICTURE"))) {
                // ESC keeps PICTURE and RESIMAGE in separate branches, but both read the same keys
                // in the same way.
                NSObject path = unitDict.get("path");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                NSObject degree = unitDict.get("degree");
                unit.setPath(path.toString());
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("RESIMAGE"))) {
                NSObject path = unitDict.get("path");
                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                NSObject degree = unitDict.get("degree");
                unit.setPath(path.toString());
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("PDF_417"))) {
                // PDF_417 只保留名称和坐标
            } else if (name.equals(new NSString("GRAPH"))) {
                // ESC GRAPH reads the same optional keys as the TSC loader, with width again
                // filling the wide field.
                NSObject width = unitDict.get("width");
                NSObject lineWidth = unitDict.get("lineWidth");
                NSObject height = unitDict.get("height");
                NSObject code = unitDict.get("code");

                NSObject viewWidth = unitDict.get("viewWidth");
                NSObject viewHeight = unitDict.get("viewHeight");
                NSObject scaleX = unitDict.get("scaleX");
                NSObject scaleY = unitDict.get("scaleY");
                NSObject degree = unitDict.get("degree");
                if (null != viewWidth) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (null != viewHeight) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (width != null) {
                    unit.setWide(Integer.valueOf(width.toJavaObject().toString()));
                }
                if (height != null) {
                    unit.setHeight(Integer.valueOf(height.toJavaObject().toString()));
                }
                if (lineWidth != null) {
                    unit.setLineWidth(Integer.valueOf(lineWidth.toJavaObject().toString()));
                }
                if (code != null) {
                    unit.setCode(code.toJavaObject().toString());
                }
            } else if (name.equals(new NSString("TABLE"))) {
                // TABLE reads the capitalised ScaleX and ScaleY keys, and requires data just as
                // the TSC loader does.
                NSObject row = unitDict.get("row");
                NSObject col = unitDict.get("col");

                NSObject textsize = unitDict.get("textsize");
                NSObject scaleX = unitDict.get("ScaleX");
                NSObject scaleY = unitDict.get("ScaleY");
                NSObject degree = unitDict.get("degree");
                NSArray data = (NSArray) unitDict.objectForKey("data");
                List<MainActivity.DataItem> items;
                items = new ArrayList<>();
                // Cell ids are rebuilt from position, so ["x", "y", "z"] gives ids 0, 1 and 2.
                for (int j = 0; j < data.count(); j++) {
                    String text = data.objectAtIndex(j).toString();
                    int id = j;
                    items.add(new MainActivity.DataItem(id, text));
                }

                if (null != row) {
                    unit.setRow(Integer.valueOf(row.toString()));
                }
                if (null != col) {
                    unit.setCol(Integer.valueOf(col.toString()));
                }
                if (null != textsize) {
                    unit.setFontSize(Integer.valueOf(textsize.toString()));
                }

                if (items.size() != 0) {
                    unit.setTableText(items);
                }
                if (null != scaleX) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (null != scaleY) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (null != degree) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else {
                // An unhandled unit name makes the whole ESC load return null.
                return null;
            }
            unitEntities.add(unit);
        }
        typeBean.setUnit(unitEntities);
        return typeBean;
    }

    /**
     * esc
     *
     * @param path     图片路径
     * @param left     相对于ｘ
     * @param top      相对于ｙ
     * @return 图片单元
     */
    public static UnitEntity createResimageUnit(String path, int left, int top) {
        // Builds a RESIMAGE unit from a path and a top-left position, and leaves the sizes at
        // their defaults so the savers skip them.
        UnitEntity unit = new UnitEntity();
        unit.setName("RESIMAGE");
        unit.setPath(path);
        unit.setX(left);
        unit.setY(top);
        return unit;
    }

    /**
     * esc指令集
     */
    public static boolean saveEscParameter(Context context, PrinterParameter typeBean, String fileName, boolean mode) throws IOException {
        // Writes an ESC template in the shape loadEscParameter reads. No FixedCommand, background
        // or paperDirection is written, and the optional commands are limited to cash drawer,
        // cutter, sound, size and copies.
        NSDictionary root = new NSDictionary();
        String type = typeBean.getType();
        NSDictionary optional = new NSDictionary();

        NSDictionary cashdrawer = new NSDictionary();
        OptionalCommandEntity.Cashdrawer cashdrawerBean = typeBean.getOptionalCommand().getCashdrawer();
        cashdrawer.put("m", Integer.valueOf(cashdrawerBean.getM()));
        cashdrawer.put("parameter", cashdrawerBean.getParameter());
        cashdrawer.put("t1", Integer.valueOf(cashdrawerBean.getT1()));
        cashdrawer.put("t2", Integer.valueOf(cashdrawerBean.getT2()));

        NSDictionary cutter = new NSDictionary();
        OptionalCommandEntity.Cutter cutterBean = typeBean.getOptionalCommand().getCutter();
        cutter.put("parameter", cutterBean.getParameter());
        // Cutter m and the sound t, m and n are boxed Integers stored as numbers, which matches
        // the NSNumber casts in loadEscParameter.
        cutter.put("m", Integer.valueOf(cutterBean.getM()));

        NSDictionary sound = new NSDictionary();
        OptionalCommandEntity.Sound soundBean = typeBean.getOptionalCommand().getSound();
        sound.put("m", Integer.valueOf(soundBean.getM()));
        sound.put("n", Integer.valueOf(soundBean.getN()));
        sound.put("t", Integer.valueOf(soundBean.getT()));
        sound.put("parameter", soundBean.getParameter());


        NSDictionary size = new NSDictionary();
        OptionalCommandEntity.Size sizeBean = typeBean.getOptionalCommand().getSize();
        size.put("width", sizeBean.getWidth());
        size.put("height", sizeBean.getHeight());

        NSDictionary copiesDict = new NSDictionary();
        OptionalCommandEntity.Copies copiesBean = typeBean.getOptionalCommand().getCopies();
        // Without Copies on the entity, the count comes from LabelDatabaseUtil.getCopies, turned
        // into decimal text.
        if (copiesBean != null) {
            copiesDict.put("n", copiesBean.getN());
        } else {
            OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
            copies.setN(String.valueOf(LabelDatabaseUtil.getCopies(context)));
            copiesDict.put("n", copies.getN());
        }
        optional.put("CASHDRAWER", cashdrawer);
        optional.put("CUTTER", cutter);
        optional.put("SOUND", sound);
        optional.put("Size", size);
        optional.put("Copies", copiesDict);
        root.put("OptionalCommand", optional);
        root.put("Type", type);


        List<UnitEntity> unitEntityList = typeBean.getUnit();
        int unitCount = unitEntityList.size();
        NSArray unitArray = new NSArray(unitCount);
        // An indexed loop here writes each unit to the slot of the same index.
        for (int i = 0; i < unitCount; i++) {
            NSDictionary unitBean = new NSDictionary();
            UnitEntity unit = unitEntityList.get(i);
            String name = unit.getName();
            if ("TEXT".equals(name)) {
                // ESC TEXT content is stored as given, without the byte re-encoding the TSC saver
                // applies.
                unitBean.put("content", unit.getContent());
                unitBean.put("name", unit.getName());
                unitBean.put("font", unit.getFont());
                // The style flags are written as text, the form in which loadEscParameter restores
                // them.
                unitBean.put("emphasized", unit.getEmphaSized());
                unitBean.put("doubleheight", unit.getDoubleHeight());
                unitBean.put("doublewidth", unit.getDoubleWidth());
                unitBean.put("underline", unit.getUnderLine());
                unitBean.put("strike", unit.getStrike());
                unitBean.put("upsizedown", unit.getUpsizedown());
                unitBean.put("rotation90", unit.getRotation90());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                // feedlines and fontStyle are always written for ESC text, even when 0.
                unitBean.put("feedlines", Integer.valueOf(unit.getFeedlines()));
                unitBean.put("fontStyle", Integer.valueOf(unit.getFontStyle()));
                unitBean.put("Recursion", Boolean.valueOf(unit.isRecursion()));
                unitBean.put("recursion_num", Integer.valueOf(unit.getRecursion_num()));
                if (unit.getFontType() != null) {
                    unitBean.put("fontType", unit.getFontType());
                }

                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }

                int fontSize = unit.getFontSize();
                if (fontSize != 0) {
                    unitBean.put("fontSize", Integer.valueOf(fontSize));
                }

                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                if (unit.getScaleX() != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (unit.getScaleY() != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                unitArray.setValue(i, unitBean);
            } else if ("BARCODE".equals(name)) {
                unitBean.put("name", unit.getName());
                unitBean.put("code", unit.getCode());
                unitBean.put("code-type", unit.getCodeType());
                // ESC barcodes always write wide, height, x and y, which loadEscParameter
                // requires.
                unitBean.put("wide", Integer.valueOf(unit.getWide()));
                unitBean.put("height", Integer.valueOf(unit.getHeight()));
                unitBean.put("human-readable", Integer.valueOf(unit.getHumanReadable()));
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("toptext", unit.getTopText());
                unitBean.put("bottomtext", unit.getBottomText());
                unitBean.put("showContent", unit.isShowContent());
                unitBean.put("Recursion", Boolean.valueOf(unit.isRecursion()));
                unitBean.put("recursion_num", Integer.valueOf(unit.getRecursion_num()));
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if ("QRCODE".equals(name)) {
                // ESC QR codes store both code and content, plus height, which the ESC loader
                // requires.
                unitBean.put("code", unit.getCode());
                unitBean.put("name", unit.getName());
                unitBean.put("content", unit.getContent());
                unitBean.put("cellwidth", Integer.valueOf(unit.getCellWidth()));
                unitBean.put("height", Integer.valueOf(unit.getHeight()));
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("toptext", unit.getTopText());
                unitBean.put("bottomtext", unit.getBottomText());
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }

                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if ("PICTURE".equals(name)) {
                unitBean.put("name", unit.getName());
                unitBean.put("path", unit.getPath());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if ("RESIMAGE".equals(name)) {
                unitBean.put("name", unit.getName());
                unitBean.put("path", unit.getPath());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if ("GRAPH".equals(name)) {
                unitBean.put("name", unit.getName());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));

                int viewWidth = unit.getViewWidth();
                int viewHeight = unit.getViewHeight();
                int width = unit.getWide();
                int height = unit.getHeight();
                int lineWidth = unit.getLineWidth();
                String code = unit.getCode();

                if (viewWidth != 0) {
                    unitBean.put("viewWidth", Integer.valueOf(unit.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unitBean.put("viewHeight", Integer.valueOf(unit.getViewHeight()));
                }
                if (width != 0) {
                    unitBean.put("width", Integer.valueOf(unit.getWide()));
                }
                if (height != 0) {
                    unitBean.put("height", Integer.valueOf(unit.getHeight()));
                }
                if (code != null) {
                    unitBean.put("code", unit.getCode());
                }

                if (lineWidth != 0) {
                    unitBean.put("lineWidth", Integer.valueOf(unit.getLineWidth()));
                }
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                if (scaleX != 0) {
                    unitBean.put("scaleX", Float.valueOf(unit.getScaleX()));
                }
                if (scaleY != 0) {
                    unitBean.put("scaleY", Float.valueOf(unit.getScaleY()));
                }
                float degree = unit.getDegree();
                if (degree != 0) {
                    unitBean.put("degree", Float.valueOf(degree));
                }
                unitArray.setValue(i, unitBean);
            } else if (name.equals("TABLE")) {
                // TABLE writes the same fixed set of keys as the TSC saver, including the
                // capitalised scale keys and a data array of cell texts.
                unitBean.put("name", unit.getName());
                unitBean.put("x", Integer.valueOf(unit.getX()));
                unitBean.put("y", Integer.valueOf(unit.getY()));
                unitBean.put("row", Integer.valueOf(unit.getRow()));
                unitBean.put("col", Integer.valueOf(unit.getCol()));
                unitBean.put("textsize", Integer.valueOf(unit.getFontSize()));
                unitBean.put("ScaleX", Float.valueOf(unit.getScaleX()));
                unitBean.put("ScaleY", Float.valueOf(unit.getScaleY()));
                unitBean.put("degree", Float.valueOf(unit.getDegree()));
                NSArray d = new NSArray(unit.getTableText().size());
                for (int j = 0; j < unit.getTableText().size(); j++) {
                    d.setValue(j, unit.getTableText().get(j).text);
                }
                unitBean.put("data", d);
                unitArray.setValue(i, unitBean);
            }

        }
        root.put("Unit", unitArray);
        // Output location rules are the same as in saveTscParameter: mode true targets
        // StoragePaths.DEDICATED_DIR, otherwise the app files directory.
        String outputName = mode ? StoragePaths.DEDICATED_DIR + File.separator + fileName : context.getFilesDir().getPath() + File.separator + fileName;
        PropertyListParser.saveAsXML(root, new File(outputName));
        return true;
    }

    /**
     * ESC专用，获取指令集类
     */
    public static OptionalCommandEntity createEscOptionalCommand(Context context) {
        // Builds the ESC optional commands from the stored settings: the cutter and beep values
        // become text, and the paper width and copy count come from the database.
        OptionalCommandEntity optionalCommand = new OptionalCommandEntity();
        OptionalCommandEntity.Cashdrawer cashdrawer = new OptionalCommandEntity.Cashdrawer();
        // The cash drawer starts "OFF" with fixed timings, and no database setting is consulted
        // for it.
        cashdrawer.setParameter("OFF");
        cashdrawer.setT1(255);
        cashdrawer.setT2(255);
        cashdrawer.setM(0);

        OptionalCommandEntity.Cutter cutter = new OptionalCommandEntity.Cutter();
        // The cutter setting is stored as its decimal text, e.g. 1 becomes "1", not as ON or OFF
        // as in the TSC defaults.
        cutter.setParameter(String.valueOf(LabelDatabaseUtil.getCutter(context)));
        cutter.setM(1);

        OptionalCommandEntity.Sound sound = new OptionalCommandEntity.Sound();
        sound.setParameter(String.valueOf(LabelDatabaseUtil.getBeep(context)));
        // The sound t, m and n values are fixed at 1, 2 and 1, while the parameter follows the
        // beep setting as text.
        sound.setT(1);
        sound.setM(2);
        sound.setN(1);
        int paperWidth = LabelDatabaseUtil.getPaperWidth(context);

        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        size.setWidth(String.valueOf(paperWidth));
        // Height is set to the text "-1", while width comes from the stored paper width.
        size.setHeight(String.valueOf(-1));

        int copyCount = LabelDatabaseUtil.getCopies(context);
        OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
        // The copy count is kept as text, e.g. 3 becomes "3", matching the NSString cast in
        // loadEscParameter.
        copies.setN(copyCount + "");

        //cashdrawer, cutter, sound, size, copies
        optionalCommand.setCashdrawer(cashdrawer);
        optionalCommand.setCutter(cutter);
        optionalCommand.setSound(sound);
        optionalCommand.setSize(size);
        optionalCommand.setCopies(copies);
        return optionalCommand;
    }

    /**
     * 创建ESC模板的一些初始默认参数
     *
     * @return 打印类，具有ESC默认样式
     */
    public static PrinterParameter createEscParameter(Context context) {
        // Builds a new ESC template with type "ESC" and default optional commands. No unit list is
        // set here, so callers add units before saving.
        PrinterParameter typeBean = new PrinterParameter();
        OptionalCommandEntity optionalCommandEntity = createEscOptionalCommand(context);
        typeBean.setType("ESC");
        typeBean.setOptionalCommand(optionalCommandEntity);
        return typeBean;
    }

    public static String getGprinterDir(Context context) {
        // Builds the path of a gprinter folder under external storage. Only the path text is
        // returned, and no directory is created.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "gprinter";
    }
}
