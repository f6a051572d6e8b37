/*
 * Mutable printer layout settings: a background, fixed command strings, an optional command
 * object, paper direction, a type string and a list of UnitEntity elements. The unit list is
 * created lazily, so callers can add to it or read it without creating it first.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class PrinterParameter {
    private String background;

    private List<String> fixedCommand;

    private OptionalCommandEntity optionalCommand;

    /**
     * 紙張方向
     */
    private boolean paperDirection;

    private String type;

    private List<UnitEntity> unit;

    /**
     * Creates the list on the first add, so a fresh object accepts units right away.
     */
    public void addUnit(UnitEntity unitEntity){
        if(unit == null){
            unit = new ArrayList<>();
        }
        unit.add(unitEntity);
    }

    public String getBackground() {
        return background;
    }

    public List<String> getFixedCommand() {
        return fixedCommand;
    }

    public OptionalCommandEntity getOptionalCommand() {
        return optionalCommand;
    }

    public String getType() {
        return type;
    }

    /**
     * Never returns null: if needed, it creates and stores an empty list with room for 20. It
     * returns that same list object, so changes to it change this parameter.
     */
    public List<UnitEntity> getUnit() {
        if(unit == null){
            unit = new ArrayList<>(20);
        }
        return unit;
    }

    public boolean isPaperDirection() {
        return paperDirection;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setFixedCommand(List<String> fixedCommand) {
        this.fixedCommand = fixedCommand;
    }

    public void setOptionalCommand(OptionalCommandEntity optionalCommand) {
        this.optionalCommand = optionalCommand;
    }

    public void setPaperDirection(boolean paperDirection) {
        this.paperDirection = paperDirection;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnit(List<UnitEntity> unit) {
        this.unit = unit;
    }
}
