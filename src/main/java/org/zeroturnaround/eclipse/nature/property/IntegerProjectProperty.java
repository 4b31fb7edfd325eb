/*
 * Stores an Integer project property as decimal text for the ProjectProperty base class.
 */
package org.zeroturnaround.eclipse.nature.property;

import org.eclipse.core.runtime.QualifiedName;

public class IntegerProjectProperty extends ProjectProperty<Integer> {

	public IntegerProjectProperty(QualifiedName name, Integer defaultValue) {
		super(name, defaultValue);
	}

	@Override
	Integer parseValue(String value) {
		// Text that is not a decimal integer, such as "abc" or "", throws NumberFormatException.
		return Integer.valueOf(value);
	}

	@Override
	String toStringValue(Integer value) {
		return String.valueOf(value);
	}
}
