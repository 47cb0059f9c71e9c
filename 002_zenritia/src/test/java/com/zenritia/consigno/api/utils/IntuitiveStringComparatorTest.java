package com.zenritia.consigno.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntuitiveStringComparatorTest {

	@Test
	void numbersSortByValueAndLettersIgnoreCase() {
		List<String> names = Arrays.asList("cert10.epf", "cert2.epf", "Cert1.epf", "cert2b.epf", "b", "A", "cert");
		names.sort(new IntuitiveStringComparator());
		assertEquals(Arrays.asList("A", "b", "cert", "Cert1.epf", "cert2.epf", "cert2b.epf", "cert10.epf"), names);
	}

	@Test
	void onlyEqualStringsCompareEqual() {
		IntuitiveStringComparator comparator = new IntuitiveStringComparator();
		assertEquals(0, comparator.compare("cert2", "cert2"));
		assertNotEquals(0, comparator.compare("cert2", "cert02"));
		assertNotEquals(0, comparator.compare("cert", "Cert"));
	}
}
