/*
 * Wraps one scan's access points so the whole batch serialises as one JSON array.
 */
package tnl.sensorprocessing;

import tnl.sensorprocessing.logging.Jsonable;

public class WifiApDataArray implements Jsonable {
    public WifiApData[] data;

    @Override
    public String toJSONString() {
        if (data == null) return "[]";
        if (data.length == 0) return "[]";

        final StringBuilder strbuf = new StringBuilder();

        strbuf.append("[");

        // A comma goes before every element except the first, so a single element gives "[{...}]".
        boolean isComma = false;
        for (WifiApData d: data) {
            if (isComma) strbuf.append(",");
            else isComma = true;
            strbuf.append(d.toJSONString());
        }

        strbuf.append("]");

        return strbuf.toString();
    }
}
