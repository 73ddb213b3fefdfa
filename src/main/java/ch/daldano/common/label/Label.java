/*
 * Carries one label: its code, its text in a single language, and optionally a map from language
 * number to text. LabelManager reads that map when saving a label to every language and fills it
 * when loading one label across languages.
 */
package ch.daldano.common.label;

import ch.daldano.common.pojo.StringImageable;

import java.io.Serializable;
import java.util.Map;

public class Label extends StringImageable implements Serializable {
	private static final long serialVersionUID = 6978852491736464823L;
	
	private String code;

	private String valueForLanguage;

	/**
	 * Null until set; LabelManager.saveLabel needs it set, keyed by language number.
	 */
	private Map<Integer,String> allValuesMap = null;

	public Label() {
	}
	
	public Label(String code, String valueForLanguage) {
		super();
		this.code = code;
		this.valueForLanguage = valueForLanguage;
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValueForLanguage() {
		return valueForLanguage;
	}

	public void setValueForLanguage(String valueForLanguage) {
		this.valueForLanguage = valueForLanguage;
	}

	public Map<Integer, String> getAllValuesMap() {
		return allValuesMap;
	}

	public void setAllValuesMap(Map<Integer, String> allValuesMap) {
		this.allValuesMap = allValuesMap;
	}

}
