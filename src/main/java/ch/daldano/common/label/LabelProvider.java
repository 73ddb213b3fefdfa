/*
 * Storage operations LabelManager relies on: writes take the caller's connection so the manager
 * decides commit or rollback, reads take none, and the bulk load puts a language's labels into the
 * given map.
 */
package ch.daldano.common.label;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

public interface LabelProvider
{
	public static final String SERVICE_APPLICATION_CONTEXT_KEY = "LabelProvider";

	void updateLabel(Connection connection, Integer languageId, String labelCode, String labelValue);

	void insertLabel(Connection connection, Integer languageId, String labelCode, String labelValue);

	/**
	 * LabelManager treats any returned row count other than 1 as a failure.
	 */
	int deleteLabel(Connection connection, Integer languageId, String labelCode);

	String loadLabelValue(Integer languageId, String labelCode);

	void loadAllLanguageLabels(Integer languageId,
			Map<Integer, Properties> labelsByLanguageMap);
	
}
