/*
 * Holds a named setting whose string value and count can change after construction, while its name
 * and kind stay fixed. count starts at 0 and enabled at false, and setEnabled is the only way to
 * change enabled.
 */
package app.core;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Class: Setting
//
//////////////////////////////////////////////////////////////////////////////////////////////////

public class Setting
{
    private final String name;
    private final int kind;    
    /**
     * Replaced as a whole by setValue with no checks, so null is accepted.
     */
    private String value;
    private int count;
    private int level; 
    private boolean enabled;
    
    // getCount
    public int getCount() { return count; }
    
    // getName
    public String getName() { return name; }
    
    // getValue
    public String getValue() { return value; }
    
    // setEnabled
    public void setEnabled(boolean value) { enabled = value; }
    
    // setCount
    public void setCount(int value) { count = value; }
    
    // setValue
    public void setValue(String value) { this.value = value; }
    
    // Setting
    public Setting(String name, String value, int kind)
    {
        this.name = name;
        this.value = value;
        this.kind = kind;
        count = 0;
        level = 0;
        enabled = false;
    }
}
