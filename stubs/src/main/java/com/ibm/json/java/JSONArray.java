// Stand-in for the vendor platform's JSONArray: an ArrayList that json-simple writes as a JSON array.
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
}
