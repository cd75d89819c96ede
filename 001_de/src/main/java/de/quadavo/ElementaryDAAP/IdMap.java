/*
 * A HashMap whose equals and hashCode use only its "id" entry, so two IdMaps with the same id
 * match whatever their other entries.
 */
package de.quadavo.ElementaryDAAP;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IdMap<K, V> extends HashMap<K, V> {
  
  public IdMap() {
    super();
  }
  
  public IdMap(Map<K, V> m) {
    this();
    this.putAll(m);
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 97 * hash + Objects.hashCode(this.get("id"));
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Only another IdMap can be equal, never a plain Map.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Map<String, Object> other = (Map<String, Object>) obj;
    if (!Objects.equals(this.get("id"), other.get("id"))) {
      return false;
    }
    return true;
  }
}
