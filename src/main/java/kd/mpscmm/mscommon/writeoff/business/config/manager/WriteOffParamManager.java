/*
 * Reads write-off parameters from t_im_invdbparam over the "scm" route into one in-memory map and
 * serves them through typed getters with defaults. create() loads eagerly, and getParamValue
 * reloads only while the map is still null. Only some values are stored, so an absent key means
 * the getter's default applies.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class WriteOffParamManager {
  /**
   * Loads at creation so the getters read from memory.
   */
  public static WriteOffParamManager create() {
    WriteOffParamManager manager = new WriteOffParamManager();
    manager.loadFromDB();
    return manager;
  }
  
  private Map<String, Object> invParams = null;
  
  private void loadFromDB() {
    
    // Makes repeat calls a no-op once the map exists.
    if (invParams != null) {
      return;
    }
    
    invParams = new HashMap<>(16);
    
    DBRoute route = new DBRoute("scm");
    
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append(
        "select forgid,fkey,fvalue from t_im_invdbparam where fkey in ('iswriteoffplan','wf_maxhandbillsize','wf_islogkdtxparam','wf_maxquerysize','wf_iswriteoffshare','wf_strictvalidate')");
    
    DataSet paramSet = DB.queryDataSet("WriteOffServerHelper", route, sqlBuilder);
    Map<Long, String> orgAndValueMap = new HashMap<>(16);
    // try-with-resources closes the DataSet even if a row fails to parse.
    try (paramSet) {
      // When several orgs store the same key, the last row read overwrites the earlier ones.
      for (Row param : paramSet) {
        String key = param.getString("fkey");
        String paramValue = param.getString("fvalue");

        if ("iswriteoffplan".equals(key)) {
          // Values are collected per org id and stored as one org-to-value map under
          // "iswriteoffplan" after the loop.
          orgAndValueMap.put(param.getLong("forgid"), paramValue);
        }
        else if (("wf_maxhandbillsize".equals(key) || "wf_maxquerysize".equals(key))
            && StringUtils.isNotEmpty(paramValue)) {
          // Empty values are skipped so the default applies; a non-numeric value throws
          // NumberFormatException.
          invParams.put(key, Integer.valueOf(paramValue));
        }
        else if ("wf_islogkdtxparam".equals(key) && "1".equals(paramValue)) {
          // Only "1" is stored, so any other value leaves the key absent and the getter returns
          // false.
          invParams.put(key, Boolean.TRUE);
        }
        else if ("wf_iswriteoffshare".equals(key)) {
          // Unlike the other flags, any value other than "1" stores an explicit FALSE.
          if ("1".equals(paramValue)) {
            invParams.put(key, Boolean.TRUE);
          } else {
            invParams.put(key, Boolean.FALSE);
          }
        }
        else if ("wf_strictvalidate".equals(key) && "0".equals(paramValue)) {
            // Only "0" is stored, so any other value leaves the default of true.
            invParams.put(key, Boolean.FALSE);
        }
      }
    }

    invParams.put("iswriteoffplan", orgAndValueMap);
  }
  
  @SuppressWarnings("unchecked")
  private <T> T getParamValue(String key, Class<T> clazz) {
    
    if (invParams == null) {
      loadFromDB();
    }
    
    return (T) invParams.get(key);
  }
  
  public Integer getMaxHandleBillSize() {
    Integer paramValue = getParamValue("wf_maxhandbillsize", Integer.class);
    if (paramValue == null) {
      // Default when no usable row exists.
      paramValue = 5000;
    }
    return paramValue;
  }
  
  /**
   * 是否记录核销接口参数
   */
  public boolean isLogKdtxParam() {
    Boolean paramValue = getParamValue("wf_islogkdtxparam", Boolean.class);
    if (paramValue != null) {
      return paramValue;
    }
    return false;
  }
  
  public Integer getMaxQuerySize() {
    Integer paramValue = getParamValue("wf_maxquerysize", Integer.class);
    if (paramValue == null) {
      paramValue = 10000;
    }
    return paramValue;
  }
  
  public boolean isWriteOffShare() {
    Boolean paramValue = getParamValue("wf_iswriteoffshare", Boolean.class);
    if (paramValue == null) {
      // Reached only when no row for the key exists, since any row stores TRUE or FALSE.
      paramValue = true;
    }
    return paramValue;
  }
  
  public boolean isStrictValidate() {
    Boolean paramValue = getParamValue("wf_strictvalidate", Boolean.class);
    if (paramValue == null) {
      paramValue = true;
    }
    return paramValue;
  }

}
