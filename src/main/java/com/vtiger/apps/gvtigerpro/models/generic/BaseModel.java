/*
 * Holds a model's properties in one key-to-value map; subclasses read and write it through get and
 * setValue, with the id kept under the "id" key.
 */
package com.vtiger.apps.gvtigerpro.models.generic;

import java.util.HashMap;
import java.util.Map;

public class BaseModel implements Cloneable {

  protected HashMap        values       = new HashMap();

  public Object get(String key) {
    return get(key, null);
  }

  /**
   * A stored null wins over the default: after setValue(null, "x"), get("x", "d") returns null,
   * and the default comes back only for a key never stored.
   */
  public Object get(String key, Object defvalue) {
    if (values.containsKey(key)) {
      return values.get(key);
    }
    return defvalue;
  }

  public void setValue(Object value, String key) {
    values.put(key, value);
  }

  public void setValue(Object value, String key, Object defvalue) {
    Object target = value;
    if (value == null) {
      target = defvalue;
    }
    values.put(key, target);
  }

  public Object mutableCopy() {
    return null;
  }

  public Object getId() {
    return get("id");
  }

  public void setId(Object id) {
    setValue(id, "id");
  }

  public boolean hasId() {
    return getId() != null;
  }

  /**
   * Hands out the live map, so edits made through it change this model.
   */
  public Map<String, Object> getValues() {
    return values;
  }
}
