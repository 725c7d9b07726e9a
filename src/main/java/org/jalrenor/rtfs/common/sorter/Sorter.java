/*
 * Sorts the rows read from an input stream, reporting any failure as an InMemorySorterException.
 */
package org.jalrenor.rtfs.common.sorter;

import java.io.InputStream;

import org.jalrenor.rtfs.exceptions.InMemorySorterException;

@FunctionalInterface
public interface Sorter {

    void sort(InputStream inputStream) throws InMemorySorterException;
}
