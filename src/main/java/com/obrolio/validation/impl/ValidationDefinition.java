package com.obrolio.validation.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of one validation parameters.
 * 
 * 
 */
public class ValidationDefinition {

	/**
	 * Name of validation
	 */
	private String name;

	/**
	 * Order number of the validation. 0 is used for definition without order
	 * number.
	 */
	private int orderNo;

	/**
	 * Error message for validation - will be translated first by getString
	 * method, so using string key is recommended
	 */
	private String validationErrorMsg;

	/**
	 * Map of special string attributes. Key-value pairs. Valid keys are defined
	 * in TextValidator class.
	 */
	private Map<String, String> attributes;

	/**
	 * Set true if definition is valid. 
	 */
	private boolean isValidDefinition = true;
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public String getValidationErrorMsg() {
		return validationErrorMsg;
	}

	public void setValidationErrorMsg(String validationErrorMsg) {
		this.validationErrorMsg = validationErrorMsg;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public boolean isValidDefinition() {
		return isValidDefinition;
	}

	public void setValidDefinition(boolean isValidDefinition) {
		this.isValidDefinition = isValidDefinition;
	}

	/**
	 * Fill object data from validation tag key and value.
	 * 
	 * @param key
	 * @param value
	 * @return success/failure
	 */
	public boolean deserializeDefinition(String key, String value) {
		StringBuilder builder;
		String tmp[];
		// The key suffix is the order number: "gn:act_validate3" gives 3. A suffix that is not a
		// number leaves orderNo unchanged.
		if (key.equals("gn:act_validate")) {
			orderNo = 0;
		} else {
			try {
				orderNo = Integer.parseInt(key.replace(
						"gn:act_validate", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// "[name:a],[maxLength=5],[message=k]" splits into "[name:a", "maxLength=5" and
		// "message=k]".
		List<String> validationProperties = new ArrayList<>(
				Arrays.asList(value.split("\\],\\[")));

		for (String validationProperty : validationProperties) {
			// A separator left inside a piece marks the whole definition invalid. Attributes
			// stored before this point are kept.
			if (validationProperty.contains("],")
					|| validationProperty.contains(",[")) {
				// not valid
				isValidDefinition = false;
				return false;
			}
			if (attributes == null) {
				attributes = new HashMap<String, String>();
			}

			builder = new StringBuilder(validationProperty);
			// The name is everything after the first ':'. This piece also goes through the
			// attribute branch below, where it is stored only if it contains '='.
			if (validationProperty.contains("[name:")
					|| validationProperty.startsWith("name:")) {

				validationProperty = removeBrackets(builder);
				tmp = validationProperty.split(":", 2);
				name = tmp[1];
			}
			if (validationProperty.contains("message=")) {

				validationProperty = removeBrackets(builder);
				// The limit of 2 keeps any further '=' in the message.
				tmp = validationProperty.split("=", 2);
				validationErrorMsg = tmp[1];
			} else {
				validationProperty = removeBrackets(builder);
				// The limit of 2 keeps any '=' in the value: "pattern=a=b" stores "a=b" under
				// "pattern".
				tmp = validationProperty.split("=", 2);
				if (tmp.length == 2) {
					attributes.put(tmp[0], tmp[1]);
				}
			}
		}
		/** definition is complete only with a name **/
		if (name != null) {
			return true;
		}
		return false;
	}

	/**
	 * Removing first and last bracket if exist for convert it to normal text.
	 * Remove it from delimiter.
	 * 
	 * @param condition
	 *            Builder of condition string.
	 */
	private String removeBrackets(StringBuilder condition) {

		// The builder must not be empty, because charAt(0) throws on an empty piece. The builder
		// is changed in place, so a second call on it strips only brackets that are still present.
		if (condition.charAt(0) == '[') {
			condition = condition.deleteCharAt(0);
		}

		if (condition.charAt(condition.length() - 1) == ']') {
			condition = condition.deleteCharAt(condition.length() - 1);
		}
		return condition.toString();

	}
}
