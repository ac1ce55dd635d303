/*
 * Holds the write-off configuration objects for one run in eight id-keyed maps, filled through the
 * add methods and read through the lookup methods. Add methods overwrite any earlier entry with
 * the same key, and all but the write-off type one ignore a null config. Type, scheme, match rule,
 * mapping and share rule lookups throw KDBizException when the id is absent. Scheme and match rule
 * lookups first mark the type's log with error type "E", then load the stored record to tell a
 * banned one (message with its number) from a deleted one (message with the id). Group, write-back
 * and workflow lookups return null instead.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

public class WriteOffConfigManager {
  /**
   * Keyed by the config's own getId().
   */
  private Map<Long, WriteOffTypeConfig> writeOffTypeConfigMap = new HashMap<>(16);
  private Map<Long, SchemeConfig> schemeConfigMap = new HashMap<>(16);
  private Map<Long, MatchRuleConfig> matchRuleConfigMap = new HashMap<>(16);
  /**
   * This map and the record group and write-back maps are keyed by write-off type id, so each type
   * holds at most one entry and a later add for the same type replaces the earlier one.
   */
  private Map<Long, WorkflowSchemeConfig> wflowSchemeConfigMap = new HashMap<>(16);
  private Map<Long, RecordGroupConfig> recordGroupConfigMap = new HashMap<>(16);
  private Map<Long, WriteBackConfig> writeBackConfigMap = new HashMap<>(16);
  private Map<Long, ShareRuleConfig> shareRuleConfigMap = new HashMap<>(16);
  private Map<Long, RecordMappingConfig> recordMappingConfigMap = new HashMap<>(16);
  
  /**
   * Supplies the per-type log info that the scheme and match rule lookups mark before they throw.
   */
  private WriteOffExecuteContext wfExecuteContext;
  
  public WriteOffConfigManager(WriteOffExecuteContext wfExecuteContext) {
    this.wfExecuteContext = wfExecuteContext;
  }
  
  /**
   * Throws rather than returning null, so callers never need a null check on the result.
   */
  public WriteOffTypeConfig getWfTypeConfigById(Long wfTypeId) {
    WriteOffTypeConfig writeOffTypeConfig = writeOffTypeConfigMap.get(wfTypeId);
    
    if(writeOffTypeConfig == null) {
      throw new KDBizException(EngineLang.wfTypeValidateFail());
    }
    
    return writeOffTypeConfig;
  }
  
  /**
   * Precondition: the argument must be non-null, because there is no null guard and getId() is
   * called on it directly.
   */
  public void addWriteOffTypeConfig(WriteOffTypeConfig wftypeConfig) {
    writeOffTypeConfigMap.put(wftypeConfig.getId(), wftypeConfig);
  }
  
  /**
   * Returns a new list, so callers can change it without touching the stored map.
   */
  public List<WriteOffTypeConfig> getAllWriteOffTypeConfigs(){
    return new ArrayList<>(writeOffTypeConfigMap.values());
  }
  
  
  public void addMatchRuleConfig(MatchRuleConfig config) {
    if(config != null) {
      // The object id is cast to Long, so an id of any other type fails here with
      // ClassCastException.
      matchRuleConfigMap.put((Long)config.getObjId(), config);
    }
  }
  
  public MatchRuleConfig getMatchRuleConfigById(Long matchRuleId, Long typeId) {
    
    MatchRuleConfig config = matchRuleConfigMap.get(matchRuleId);
    
    if(config==null) {
      // The returned log info is used with no null check, so the context must already hold a log
      // for typeId.
      WriteOffNLogInfo logInfo = wfExecuteContext.getWriteOffLogByTypeId(typeId);
      logInfo.setErrorType("E");
      
      // The load only picks the error message: a record that still exists was not loaded as config
      // (banned), while a missing one is treated as deleted.
      DynamicObject matchRuleObj = BusinessDataServiceHelper.loadSingle(matchRuleId, "msmod_matchrule");
      
      if (matchRuleObj != null) {
        throw new KDBizException(EngineLang.matchValidateFailBan(matchRuleObj.getString("number")));
      }
      else {
        throw new KDBizException(EngineLang.matchValidateFailDelete(matchRuleId));
      }
    }
    
    return config;
  }
  
  public MatchRuleConfig getMatchRuleConfigBySchemeId(Long schemeId, Long typeId) {
    SchemeConfig schemeConfig = getSchemeConfigById(schemeId, typeId);
    
    // A no-condition scheme has no match rule, so null is returned and callers must handle it; a
    // missing scheme has already thrown above.
    if (schemeConfig.isNoCondition()) {
      return null;
    }
    
    return getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeId);
  }
  
  public void addSchemeContextConfig(SchemeConfig config) {
    if(config != null) {
      schemeConfigMap.put(config.getId(), config);
    }
  }
  
  public SchemeConfig getSchemeConfigById(Long schemeId, Long typeId) {
    SchemeConfig schemeConfig = schemeConfigMap.get(schemeId);
    
    if(schemeConfig==null) {
      WriteOffNLogInfo logInfo = wfExecuteContext.getWriteOffLogByTypeId(typeId);
      logInfo.setErrorType("E");
      
      DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "msmod_scheme");
      
      if (schemeObj != null) {
        throw new KDBizException(EngineLang.schemeValidateFailBan(schemeObj.getString("number")));
      }
      else {
        throw new KDBizException(EngineLang.schemeValidateFailDelete(schemeId));
      }
      
    }
    
    return schemeConfig;
  }
  
  public RecordMappingConfig getMappingConfigById(long mappingId) {
    // The primitive id is autoboxed to Long so it matches the map's keys.
    RecordMappingConfig recordMappingConfig = recordMappingConfigMap.get(mappingId);
    if (recordMappingConfig == null) {
      throw new KDBizException(EngineLang.recordMappingValidateFail());
    } 
    
    return recordMappingConfig;
  }
  
  public Collection<RecordMappingConfig> getAllConfig(){
    // Returns the live values view rather than a copy, so later adds show through it and removals
    // through it drop map entries.
    return recordMappingConfigMap.values();
  }
  
  public List<SchemeConfig> getAllSchemeConfigs(){
    return new ArrayList<>(this.schemeConfigMap.values());
  }
  
  
  public Map<Long, RecordGroupConfig> getRecordGroupConfigMap() {
    // Returns the internal map itself, so changes by callers affect this manager.
    return recordGroupConfigMap;
  }
  
  public RecordGroupConfig getRecordGroupConfigById(Long matchGroupId) {
    // Entries are stored under the write-off type id, so the argument must be that id, and an
    // absent one yields null.
    return  recordGroupConfigMap.get(matchGroupId);
  }
  
  public WriteBackConfig getWriteBackConfigById(Long backConfId) {
    // Keyed by write-off type id as well; null when no write-back config was added for it.
    return writeBackConfigMap.get(backConfId);
  }
  
  public void addRecordMappingConfig(RecordMappingConfig rmConfig) {
    if (rmConfig != null) {
      recordMappingConfigMap.put((Long)rmConfig.getObjId(), rmConfig);
    }
  }

  
  public void addWorkflowSchemeConfig(WorkflowSchemeConfig schemeConfig) {
    if (schemeConfig != null) {
      wflowSchemeConfigMap.put(schemeConfig.getWriteOffTypeId(), schemeConfig);
    }
  }
  
  public WorkflowSchemeConfig getWorkflowSchemeByWriteOffTypeId(Long writeOffTypeId) {
    // Null when no workflow scheme was added for this type.
    return wflowSchemeConfigMap.get(writeOffTypeId);
  }
  
  public List<WorkflowSchemeConfig> getAllWorkflowScheme(){
    return new ArrayList<>(wflowSchemeConfigMap.values());
  }
  
  public void addRecordGroupConfig(RecordGroupConfig groupConfig) {
    if(groupConfig != null) {
      recordGroupConfigMap.put(groupConfig.getWriteOffTypeId(), groupConfig);
    }
  }

  public void addWriteBackConfg(WriteBackConfig writeBackConfig) {
    if (writeBackConfig != null) {
      writeBackConfigMap.put(writeBackConfig.getWriteOffTypeId(), writeBackConfig);
    }
  }

  public void addShareRuleConfig(ShareRuleConfig config) {
    if (config != null) {
      shareRuleConfigMap.put((Long) config.getObjId(), config);
    }
  }

  public ShareRuleConfig getShareRuleConfigById(Long shareRuleId) {
    // Null or 0 means no share rule and yields null, e.g. 0L returns null, while an id such as 123
    // that was never added throws.
    if (shareRuleId == null || Long.compare(shareRuleId, 0L) == 0) {
      return null;
    }
    ShareRuleConfig shareRuleConfig = shareRuleConfigMap.get(shareRuleId);
    if (shareRuleConfig == null) {
      throw new KDBizException(EngineLang.shareRuleValidateFail());
    }
    return shareRuleConfig;
  }
}
