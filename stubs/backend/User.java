/*
 * Part of the backend stand-in (see BackendServer): one account it keeps, with the per-user tables
 * other areas store their things in.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class User {

    public final int id;
    public String name;
    public String email;
    public String password;
    public int cityId;
    /** URL of the profile photo (a stored file), or null. */
    public String photo;
    public String fcmId;
    public String facebookId;
    /** Ids of the profiles chosen at sign-up. */
    public final List<String> profiles = new ArrayList<String>();
    /** True while the user must still fill the professional sign-up. */
    public boolean insertProfessional;
    /** Extra keys other areas add to the user JSON of the login answer (e.g. a professional's balance). */
    public final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    private final Map<String, Map<Integer, Object>> tables = new HashMap<String, Map<Integer, Object>>();

    User(int id) {
        this.id = id;
    }

    /** This user's table of the given name (id → thing, in insertion order), created when first asked. */
    @SuppressWarnings("unchecked")
    public <T> Map<Integer, T> table(String name) {
        Map<Integer, Object> table = tables.get(name);
        if (table == null) {
            table = new LinkedHashMap<Integer, Object>();
            tables.put(name, table);
        }
        return (Map<Integer, T>) (Map<Integer, ?>) table;
    }
}
