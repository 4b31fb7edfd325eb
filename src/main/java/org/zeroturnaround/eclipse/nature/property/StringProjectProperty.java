/*
 * Stores a String project property for the ProjectProperty base class, passing the text through
 * unchanged both ways.
 */
package org.zeroturnaround.eclipse.nature.property;

import org.eclipse.core.runtime.QualifiedName;

public class StringProjectProperty extends ProjectProperty<String> {

	public StringProjectProperty(QualifiedName name, String defaultValue) {
		super(name, defaultValue);
	}

	@Override
	String parseValue(String value) {
		return value;
	}

	@Override
	String toStringValue(String value) {
		return value;
	}

}
