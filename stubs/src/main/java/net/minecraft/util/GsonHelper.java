// Stand-in for Minecraft's GsonHelper: reads JSON data files from every jar and folder on the class path.
package net.minecraft.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GsonHelper {
	/**
	 * Has no vanilla counterpart, and one unreadable or non-object file fails the whole call.
	 */
	public static List<JsonObject> readAll(String path) {
		List<JsonObject> out = new ArrayList<>();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			for (URL url : Collections.list((loader != null ? loader : GsonHelper.class.getClassLoader()).getResources(path))) {
				try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { out.add(new JsonParser().parse(r).getAsJsonObject()); }
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + path, e);
		}
		return out;
	}
}
