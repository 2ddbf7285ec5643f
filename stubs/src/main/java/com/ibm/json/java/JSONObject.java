// Stand-in for the vendor platform's JSONObject: a HashMap whose parsing and writing are handed on
// to json-simple (whole numbers parse as Long).
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap<Object, Object> {

	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static JSONObject parse(InputStream is) throws IOException {
		try {
			return (JSONObject) new JSONParser().parse(new InputStreamReader(is, StandardCharsets.UTF_8), CONTAINERS);
		} catch (ParseException | ClassCastException e) {
			throw new IOException("not a JSON object: " + e, e);
		}
	}

	public void serialize(OutputStream os) throws IOException {
		Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		writer.write(JSONValue.toJSONString(this));
		writer.flush();
	}

	/**
	 * verbose is ignored here, so output is always compact; the platform's JSONObject indents its
	 * output when verbose is true.
	 */
	public String serialize(boolean verbose) throws IOException {
		return JSONValue.toJSONString(this);
	}
}
