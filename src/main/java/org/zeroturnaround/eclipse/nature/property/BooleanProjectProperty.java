/*
 * Stores a Boolean project property as text by converting between the value and its string form
 * for the ProjectProperty base class.
 */
package org.zeroturnaround.eclipse.nature.property;

import org.eclipse.core.runtime.QualifiedName;

public class BooleanProjectProperty extends ProjectProperty<Boolean> {

	public BooleanProjectProperty(QualifiedName name) {
		this(name, Boolean.FALSE);
	}

	public BooleanProjectProperty(QualifiedName name, Boolean defaultValue) {
		super(name, defaultValue);
	}

	@Override
	Boolean parseValue(String value) {
		// Gives true only for the text "true" in any letter case; any other text, or null, gives
		// false.
		return Boolean.valueOf(value);
	}

	@Override
	String toStringValue(Boolean value) {
		return value.toString();
	}

}
