// Stand-in for the config database library (a MongoDB client) that can't be had here: gives the
// repository that reads the collections from files.
package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;

public class DBManager {
  private final CrudRepository repository = new CrudRepository();

  public CrudRepository getRepository() {
    return repository;
  }
}
