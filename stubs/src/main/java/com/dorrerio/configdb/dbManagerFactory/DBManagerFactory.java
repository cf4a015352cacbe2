// Stand-in for the config database library (a MongoDB client) that can't be had here: it hands out
// the one DBManager over the file-based replacement in CrudRepository.
package com.dorrerio.configdb.dbManagerFactory;

public class DBManagerFactory {
  private static final DBManager instance = new DBManager();

  public static DBManager getDBManagerInstance() {
    return instance;
  }
}
