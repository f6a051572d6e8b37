/*
 * A plain holder filled one command at a time: each nested class stores the values of one optional
 * command, and the entity holds at most one instance of each. Values keep the types their fields
 * declare, strings or ints, with no parsing or range checks, so whoever reads them decides how to
 * format them for the printer. A command whose setter never runs stays null.
 */
package model;

/**
 * The optional commands of a template (the OptionalCommand dictionary of its plist): one object
 * a command, each holding that command's values as they are written to the printer.
 */
public class OptionalCommandEntity {

    /**
     * Every command field starts null, so a reader has to check each one before calling its
     * getters.
     */
    private Cashdrawer cashdrawer;
    private Density density;
    private Direction direction;
    private Gap gap;
    private Reference reference;
    private Cutter cutter;
    private Peel peel;
    private Tear tear;
    private Sound sound;
    private Speed speed;
    /**
     * Kept apart from the size index stored in tscsetting; nothing here links the two.
     */
    private Size size;
    /**
     * Copies holds its count as a string, unlike LabelDatabaseUtil.getCopies, which returns an
     * int.
     */
    private Copies copies;

    public Cashdrawer getCashdrawer() {
        return cashdrawer;
    }

    public void setCashdrawer(Cashdrawer cashdrawer) {
        this.cashdrawer = cashdrawer;
    }

    public Density getDensity() {
        return density;
    }

    public void setDensity(Density density) {
        this.density = density;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public Gap getGap() {
        return gap;
    }

    public void setGap(Gap gap) {
        this.gap = gap;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    public Cutter getCutter() {
        return cutter;
    }

    public void setCutter(Cutter cutter) {
        this.cutter = cutter;
    }

    public Peel getPeel() {
        return peel;
    }

    public void setPeel(Peel peel) {
        this.peel = peel;
    }

    public Tear getTear() {
        return tear;
    }

    public void setTear(Tear tear) {
        this.tear = tear;
    }

    public Sound getSound() {
        return sound;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public Speed getSpeed() {
        return speed;
    }

    public void setSpeed(Speed speed) {
        this.speed = speed;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public Copies getCopies() {
        return copies;
    }

    public void setCopies(Copies copies) {
        this.copies = copies;
    }

    /**
     * Holds a parameter string and three ints, m, t1 and t2; an int that is never set reads as 0,
     * which cannot be told apart from a stored 0.
     */
    public static class Cashdrawer {
        private String parameter;
        private int m;
        private int t1;
        private int t2;

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public int getM() {
            return m;
        }

        public void setM(int m) {
            this.m = m;
        }

        public int getT1() {
            return t1;
        }

        public void setT1(int t1) {
            this.t1 = t1;
        }

        public int getT2() {
            return t2;
        }

        public void setT2(int t2) {
            this.t2 = t2;
        }
    }

    /**
     * Density, Direction, Speed and Copies each carry a single string n, so a numeric value stays
     * text until the reader converts it.
     */
    public static class Density {
        private String n;

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }

    public static class Direction {
        private String n;

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }

    /**
     * Two strings, m and n, both null until set.
     */
    public static class Gap {
        private String m;
        private String n;

        public String getM() {
            return m;
        }

        public void setM(String m) {
            this.m = m;
        }

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }

    /**
     * x and y are kept as strings, so no unit or range is applied here.
     */
    public static class Reference {
        private String x;
        private String y;

        public String getX() {
            return x;
        }

        public void setX(String x) {
            this.x = x;
        }

        public String getY() {
            return y;
        }

        public void setY(String y) {
            this.y = y;
        }
    }

    /**
     * Pairs a parameter string with an int m that defaults to 0.
     */
    public static class Cutter {
        private String parameter;
        private int m;

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public int getM() {
            return m;
        }

        public void setM(int m) {
            this.m = m;
        }
    }

    /**
     * Peel and Tear each carry only a parameter string.
     */
    public static class Peel {
        private String parameter;

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }
    }

    public static class Tear {
        private String parameter;

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * The largest command: a parameter string plus five ints (interval, level, t, m and n), each 0
     * until set.
     */
    public static class Sound {
        private String parameter;
        private int interval;
        private int level;
        private int t;
        private int m;
        private int n;

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getT() {
            return t;
        }

        public void setT(int t) {
            this.t = t;
        }

        public int getM() {
            return m;
        }

        public void setM(int m) {
            this.m = m;
        }

        public int getN() {
            return n;
        }

        public void setN(int n) {
            this.n = n;
        }
    }

    public static class Speed {
        private String n;

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }

    /**
     * width and height stay strings, unlike the int pair returned by
     * LabelDatabaseUtil.getLabelSize.
     */
    public static class Size {
        private String width;
        private String height;

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }
    }

    public static class Copies {
        private String n;

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }
}
