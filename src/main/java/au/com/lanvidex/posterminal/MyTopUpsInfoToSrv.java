/*
 * Holds a top-up id and status and turns them into a JSON object with keys id and status. A put
 * failure is only printed, and the partly filled object is still returned.
 */
package au.com.lanvidex.posterminal;

import org.json.JSONException;
import org.json.JSONObject;

class MyTopUpsInfoToSrv {
    public int id;
    public int status;

    public JSONObject asJSON() {
        JSONObject res = new JSONObject();
        try {
            res.put("id", id);
            res.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
