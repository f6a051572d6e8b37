/*
 * Two plain string properties, a display name and a path to locate the file, with no validation.
 */
package model;

/**
 * A template file in the list: its display name and file path.
 */
public class Template {

    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
