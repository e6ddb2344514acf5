/*
 * Groups server JSON objects under the keys of a JSON object whose values are arrays of servers. A
 * LinkedHashMap keeps keys in the order the JSONObject iterator returns them, so index lookups
 * stay stable for one instance. The second constructor keeps only the keys that appear in a name
 * list.
 */
package net.melvono.tunnelingbase.Adapters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseServerJsonAdapter {

    /**
     * Maps each key to its servers in insertion order. It is public and mutable, and
     * CountriesAdapter reads its size directly.
     */
    public LinkedHashMap<String, List<JSONObject>> Servers;

    public BaseServerJsonAdapter(JSONObject keys) {

        Servers = new LinkedHashMap<>();

        Iterator<String> iterator = keys.keys();
        while (iterator.hasNext()) {
            // A key whose value is not an array is skipped with a stack trace. If an element
            // fails, the servers added before it stay.
            try {
                String key = iterator.next();

                JSONArray serversArr = keys.getJSONArray(key);
                for (int i = 0; i < serversArr.length(); i++) {
                    addServer(key, serversArr.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public BaseServerJsonAdapter(JSONObject keys, JSONArray filterServerNames) {

        Servers = new LinkedHashMap<>();

        Iterator<String> iterator = keys.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();

                JSONArray serversArr = keys.getJSONArray(key);

                for (int i = 0; i < serversArr.length(); i++) {
                    // Each server is added once per matching filter entry. Example: a filter of
                    // ["DE","DE"] adds every DE server twice. Keys absent from the filter get no
                    // entry at all.
                    for (int j = 0; j < filterServerNames.length(); j++) {
                        if(filterServerNames.getString(j).equals(key)) {
                            addServer(key, serversArr.getJSONObject(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The list for a key is created on its first server.
     */
    public void addServer(String key, JSONObject server){
        if(Servers.containsKey(key)){
            Servers.get(key).add(server);
        }
        else{
            Servers.put(key, new ArrayList<>());
            Servers.get(key).add(server);
        }
    }


    /**
     * toArray copies the keys on every call. An index outside 0..size-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public List<JSONObject> getElementByIndex(int index){

        return Servers.get(Servers.keySet().toArray()[index]);
    }

    /**
     * Walks the keys in order. An index that is negative or past the end returns "".
     */
    public String getKeyByIndex(int index){

        int i = 0;
        Iterator<String> it = Servers.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if(index == i) {
                return key;
            }
            i++;
        }
        return "";
    }
}
