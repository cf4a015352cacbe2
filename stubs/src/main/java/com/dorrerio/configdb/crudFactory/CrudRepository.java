// Stand-in for the config database library (a MongoDB client) that can't be had here. Each
// collection is a JSON array of documents in the file <collection>.json of the folder named by the
// system property configdb.dir (default "configdb").
package com.dorrerio.configdb.crudFactory;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Paths;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CrudRepository {

  /**
   * Returns every document of the collection. projection is not supported and must be null.
   */
  public Object find(String collection, String projection) throws IOException, ParseException {
    try (Reader reader = new FileReader(Paths.get(System.getProperty("configdb.dir", "configdb"), collection + ".json").toFile())) {
      return new JSONParser().parse(reader);
    }
  }

  /**
   * Returns the documents whose top-level fields equal every field of the filter, a JSON object
   * in which single quotes may stand for double quotes, as in {'inUse': true}.
   */
  public Object findByFilter(String collection, String filter, String projection) throws IOException, ParseException {
    JSONObject filterObject = (JSONObject) new JSONParser().parse(filter.replace('\'', '"'));
    JSONArray result = new JSONArray();
    for (Object document : (JSONArray) find(collection, projection)) {
      if (((Map<?, ?>) document).entrySet().containsAll(filterObject.entrySet())) {
        result.add(document);
      }
    }
    return result;
  }
}
