/*
 * Serves localized label texts, mixing labels from classpath property files with labels kept
 * through a LabelProvider. Construction reads the language list from languages.properties and
 * loads each language's static file once, while stored labels are cached per language in a shared
 * map that is filled from the provider on first use. Lookups try the cached stored labels first,
 * then the static file, then the code itself. Saves and deletes write through the provider on one
 * connection, update the cache and commit; any failure empties the whole cache and rolls back.
 */
package ch.daldano.common.label;

import ch.daldano.common.db.AbstractDataService;
import ch.daldano.common.db.DBConnectionException;
import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.resource.ResourceUtils;
import ch.daldano.common.service.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class LabelManager extends AbstractDataService
{
    private static final Logger logger = Logger.getLogger(LabelManager.class);
    
	public static final String SERVICE_APPLICATION_CONTEXT_KEY = "LabelManager";
	
    private static final String S_CONFIG_FILE_NAME = "languages.properties";

    /**
     * Returns an instance of the Service
     */
    public static synchronized LabelManager getService (Registry serviceManager) throws CommonBusinessException
    {
        // Synchronized so two threads cannot both find no instance and build two; the first call
        // builds and stores the manager with application scope, and later calls get that one back.
        LabelManager service = (LabelManager)serviceManager.getService (SERVICE_APPLICATION_CONTEXT_KEY);
        if (service==null) {
        	service = new LabelManager (serviceManager);
        	serviceManager.storeService (SERVICE_APPLICATION_CONTEXT_KEY, Registry.Scope.APPLICATION, service);
        	logger.info ("Created service " + SERVICE_APPLICATION_CONTEXT_KEY);
        }
        return service;
    }
    
    /**
     * Both maps are keyed by the number after the dot in languages.properties and filled only in
     * the constructor; languageMap gives the file base name, e.g. 1 mapped to en selects
     * en.properties.
     */
    private final Map<Integer,Language> languageDefinitionsMap = new HashMap<Integer,Language>();
    private final Map<Integer,String> languageMap = new HashMap<Integer,String>();
    /**
     * Static labels per language, read once from the classpath; a language whose file failed to
     * read has no entry here.
     */
    private final Map<Integer,Properties> staticLabelsByLanguageMap = new HashMap<Integer,Properties>();
    /**
     * Read and filled by concurrent requests, as the service is application wide.
     */
    private final Map<Integer,Properties> dynamicLabelsByLanguageMap = new ConcurrentHashMap<Integer,Properties>();
    
    /**
     * Looked up from the registry in init, so a LabelProvider must be registered before this
     * manager is first created.
     */
    private LabelProvider provider = null;
    
    LabelManager (Registry serviceManager) throws CommonBusinessException {    	
    	super();
    	
    	init (serviceManager);
    	
        Properties languageCfgResource = new Properties();
        try (InputStream configStream = ResourceUtils.getResourceAsStream(S_CONFIG_FILE_NAME)) {
	        languageCfgResource.load(configStream);
	        Enumeration<Object> configKeys = languageCfgResource.keys();
	        while (configKeys.hasMoreElements()) {
	            String configKey = (String)configKeys.nextElement();
	            // Each key must have exactly two dot-separated parts with a whole number last,
	            // e.g. lang.2; anything else aborts construction with CommonBusinessException.
	            String[] parts = configKey.split("\\.");
	            if (parts.length != 2) {
	                throw new CommonBusinessException("Language config key is expected to be a 'a.b' format");
	            }
	            try {
		            Integer languageNumber = Integer.valueOf(parts[1]);
		            String languageName = languageCfgResource.getProperty(configKey);
		            languageMap.put(languageNumber, languageName);
		            languageDefinitionsMap.put(languageNumber, new Language(languageNumber, languageName));
	            } catch (NumberFormatException e) {
	            	logger.error(e, e);
	            	throw new CommonBusinessException (e);
	            }
	        }
        } catch (IOException e) {
        	logger.error(e, e);
        	throw new CommonBusinessException (e);
        }
    	
    	for (Integer languageId : languageMap.keySet()) {
    		String languageCode = languageMap.get(languageId);
    		Properties languageLabels = new Properties();
            try (InputStream languageStream = ResourceUtils.getResourceAsStream(languageCode+".properties")) {
            	// A missing file yields a null stream; the language then gets an empty Properties,
            	// so lookups fall back to the code.
            	if (languageStream != null) {
            		languageLabels.load(languageStream);
            	}
            	staticLabelsByLanguageMap.put(languageId, languageLabels);
    		} catch (IOException e) {
    			logger.debug(e, e);
    			logger.warn("Could not load static labels for language : "+languageCode);
    		}
    	}
    }
    
	@Override
	protected void init(Registry serviceManager) throws DBConnectionException {
		super.init(serviceManager);
		provider = (LabelProvider)serviceManager.getService (LabelProvider.SERVICE_APPLICATION_CONTEXT_KEY);
	}
    
    public void saveLabel(Label label) throws CommonBusinessException {
        Connection connection = null;
        try {
            connection = connectionProvider.getConnection();
        	if (label == null) {
        		throw new IllegalArgumentException ("Given languageId is null");
        	}
        	// Only language numbers in the label's map are written; numbers not listed in
        	// languages.properties are skipped silently.
        	for (Integer languageId : label.getAllValuesMap().keySet()) { 
	        	if (languageMap.containsKey (languageId)) {
	        		// The language's cache is loaded first because whether the code is already in
	        		// it decides between update and insert.
	        		if (!dynamicLabelsByLanguageMap.containsKey (languageId)) {
	        			provider.loadAllLanguageLabels(languageId, dynamicLabelsByLanguageMap);
	        		}
		        	Properties dynamicLabels = dynamicLabelsByLanguageMap.get(languageId);
		        	if (dynamicLabels.containsKey (label.getCode())) {
		        		provider.updateLabel(connection, languageId, label.getCode(), label.getAllValuesMap().get(languageId));
		        	} else {
		        		provider.insertLabel(connection, languageId, label.getCode(), label.getAllValuesMap().get(languageId));
		        	}
		        	// The cache is updated before commit so later reads see the new value without
		        	// reloading. A failure below drops the cache, so values that were not stored are
		        	// not served.
		        	dynamicLabels.setProperty(label.getCode(), label.getAllValuesMap().get(languageId));
	        	}
        	}
            commitConnection (connection);
    	} catch (Exception e) {
    		dynamicLabelsByLanguageMap.clear();
            rollbackConnection (connection, e);
        } finally {
        	releaseConnection (connection);
        }
    }
    

    public void deleteLabel(String code) throws DBConnectionException {
        Connection connection = null;
        try {
            connection = connectionProvider.getConnection();
            // Every configured language must delete exactly one row; a label stored in only two of
            // three languages ends in an exception and a rollback, so nothing is committed.
            for (Integer languageId : languageMap.keySet()) {
            	int result = provider.deleteLabel(connection, languageId, code);
	            if (result != 1) {
	            	throw new DBConnectionException ("Not the expected rowCount was returned. Expected : 1, got : " + result);
	            }
	            Properties dynamicLabels = dynamicLabelsByLanguageMap.get(languageId);
	            if (dynamicLabels != null) {
	            	dynamicLabels.remove(code);
	            }
            }
            commitConnection (connection);
    	} catch (Exception e) {
    		// The labels removed from the cache are still stored: the cache is reloaded on next use.
    		dynamicLabelsByLanguageMap.clear();
            rollbackConnection (connection, e);
        } finally {
        	releaseConnection (connection);
        }
    }
    
	
    /**
     * Loads the language into the cache if needed; returns 0 when the provider left no entry for
     * it.
     */
    public int getDynamicLabelsCount(Integer languageId) throws CommonBusinessException {
    	if (!dynamicLabelsByLanguageMap.containsKey(languageId)) {
			provider.loadAllLanguageLabels(languageId, dynamicLabelsByLanguageMap);
		}
		Properties dynamicLabels = dynamicLabelsByLanguageMap.get(languageId);
		return dynamicLabels == null ? 0 : dynamicLabels.size();
    }
	
	/**
	 * Returns a fresh list, sorted in Language's natural order, so callers may change it without
	 * touching the manager.
	 */
	public List<Language> getLanguages () {
		List<Language> retList = new ArrayList<Language>();
		retList.addAll(languageDefinitionsMap.values());
		Collections.sort(retList);
		return retList;
	}
    
	/**
	 * Collects the code's text in each configured language, reading the cache when that language
	 * is loaded and otherwise asking the provider for that single value without filling the cache.
	 * Returns null when no language has a value.
	 */
	public Label getDynamicLabel (String labelCode) throws CommonBusinessException {
		Label retLabel = new Label();
		retLabel.setCode(labelCode);
		retLabel.setAllValuesMap(new HashMap<Integer,String>());
		boolean oneFound = false;
		for (Integer languageId : languageMap.keySet()) {
			String labelValue; 
			if (dynamicLabelsByLanguageMap.containsKey(languageId)) {
				Properties languageProps = dynamicLabelsByLanguageMap.get(languageId);
				labelValue = languageProps.getProperty (labelCode);
				if (labelValue != null) {
					oneFound = true;
					retLabel.getAllValuesMap().put(languageId, labelValue);
				}
			} else {
				labelValue = provider.loadLabelValue (languageId, labelCode);
				if (labelValue != null) {
					labelValue = provider.loadLabelValue(languageId, labelCode);
					oneFound = true;
					retLabel.getAllValuesMap().put(languageId, labelValue);
				}
			}
		}
		if (!oneFound) {
			return null;
		}
		return retLabel;
	}
	/**
	 * Returns a page of a language's stored labels ordered by code; the TreeMap gives key order,
	 * which Properties lacks.
	 */
	public List<Label> getDynamicLabels (Integer languageId, int limit, int offset) throws CommonBusinessException {
		if (!dynamicLabelsByLanguageMap.containsKey(languageId)) {
			provider.loadAllLanguageLabels(languageId, dynamicLabelsByLanguageMap);
		}
		SortedMap<String,String> sortedLabelsMap = new TreeMap<String,String>();
		Properties languageProps = dynamicLabelsByLanguageMap.get(languageId);
		for (Object objectKey : languageProps.keySet()) {
			String key = (String)objectKey;
			String value = languageProps.getProperty(key);
			sortedLabelsMap.put(key, value);
		}
		List<Label> retList = new ArrayList<Label>();
		// Positions count from 1, so offset 0 and offset 1 both start at the first key in sorted
		// order. At most limit labels are returned.
		int count = 1;
		// For example offset 3, limit 2 and keys a to e: a and b are skipped at positions 1 and 2,
		// c and d are added, and the loop stops with two labels.
		for (String key : sortedLabelsMap.keySet()) {
			if (retList.size() >= limit) {
				break;
			}
			String value = sortedLabelsMap.get(key);
			if (count >= offset) {
				retList.add(new Label (key, value));
			}
			count ++;
		}
		return retList;
	}
	/**
	 * A code containing ${...} is resolved by looking up the text between the markers instead,
	 * e.g. "Hi ${user.name}" looks up user.name. Otherwise the cached stored text wins, then the
	 * static file, and the code itself is returned when neither has it.
	 */
	public String getLabel(int languageId, String labelCode) {
		int indexOfMarker = labelCode.indexOf("${");
		if (indexOfMarker > -1) {
			String realCode = labelCode.substring(indexOfMarker+2, labelCode.indexOf("}"));
			return getLabel (languageId, realCode);
		}
		if (!dynamicLabelsByLanguageMap.containsKey(languageId)) {
			provider.loadAllLanguageLabels(languageId, dynamicLabelsByLanguageMap);
		}
		Properties dynamicLabels = dynamicLabelsByLanguageMap.get(languageId);
		String label = dynamicLabels.getProperty(labelCode);
		if (label != null) {
			return label;
		}
		Properties staticLabels = staticLabelsByLanguageMap.get(languageId);
		if (staticLabels == null) {
			return labelCode;
		}		
		label = staticLabels.getProperty(labelCode);
		if (label != null) {
			return label;
		}
		return labelCode;
	}
	
	/**
	 * Merges both sources into a new Properties; dynamic labels are added last, so a stored text
	 * replaces a static one with the same code.
	 */
	public Properties loadLabels(Integer languageId) throws DBConnectionException {
		if (!dynamicLabelsByLanguageMap.containsKey(languageId)) {
			provider.loadAllLanguageLabels(languageId, dynamicLabelsByLanguageMap);
		}
		Properties retProperties = new Properties();
		retProperties.putAll(staticLabelsByLanguageMap.get(languageId));
		retProperties.putAll(dynamicLabelsByLanguageMap.get(languageId));
		return retProperties;
	}
}
