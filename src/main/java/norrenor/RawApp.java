/*
 * Plain holder for one listed app's package details, stored rule and settings.
 */
package norrenor;

public class RawApp {
    public String name, version;
    public int rule;
    public long last;
    public String pkg;
    public long speed;
    public int uid;
    public int icon;
    public String time;
}
