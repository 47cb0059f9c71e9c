/*
 * Holds one file being processed: its input and output pair, an optional temp file, the chosen
 * action, and either a result or the exception that stopped it. Items compare and test equality by
 * input file name through IntuitiveStringComparator, while the hash combines the file pair and the
 * action.
 */
package com.zenritia.consigno.api.utils;

import java.io.File;

public class ProcessItem implements Comparable<ProcessItem> {

    private final InputOutputFile inputOutputFile;
    private File tempFile;
    private ProcessAction processAction;
    private Exception exception;
    private Object result;

    @Override
	public String toString() {
		return "ProcessItem [inputOutputFile=" + inputOutputFile
				+ ", processAction=" + processAction + ", exception="
				+ exception + ", result=" + result + "]";
	}

	public ProcessItem(final InputOutputFile anInputOutputFile) {
        inputOutputFile = anInputOutputFile;
    }

    public ProcessItem(final File anInputFile, final File anOutputFile) {
        inputOutputFile = new InputOutputFile(anInputFile, anOutputFile);
    }

    public ProcessItem(final File anInputFile) {
        inputOutputFile = new InputOutputFile(anInputFile, null);
    }

    /**
     * An item counts as failed as soon as any exception is stored; setting the exception back to
     * null clears the error state.
     */
    public boolean isInError() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(final Exception exception) {
        this.exception = exception;
    }

    public InputOutputFile getInputOutputFile() {
        return inputOutputFile;
    }

    public File getInputFile() {
        return inputOutputFile.getInputFile();
    }

    public File getOutputFile() {
        return inputOutputFile.getOutputFile();
    }

    /**
     * Writes through to the file pair object, so anyone holding the same InputOutputFile sees the
     * new output.
     */
    public void setOutputFile(final File aFile) {
        inputOutputFile.setOutputFile(aFile);
    }

    public Object getResult() {
        return result;
    }

    public void setResult(final Object result) {
        this.result = result;
    }

    public ProcessAction getProcessAction() {
        return processAction;
    }

    public void setProcessAction(final ProcessAction processAction) {
        this.processAction = processAction;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((inputOutputFile == null) ? 0 : inputOutputFile.hashCode());
        result = prime * result + ((processAction == null) ? 0 : processAction.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ProcessItem other = (ProcessItem) obj;
        // Equality delegates to compareTo, so two items whose input files share a name are equal
        // even when their directories, outputs or actions differ.
        return other.compareTo(this) == 0;
    }

    @Override
    public int compareTo(ProcessItem o) {
        // Only the bare file names are compared, not their directories.
        if (getInputFile() != null && o.getInputFile() != null) {
            return new IntuitiveStringComparator().compare(getInputFile().getName(), o.getInputFile().getName());
        }

        // When either input file is null, the result is -1 whichever way round the call is made,
        // so such an item never compares equal to another instance.
        return -1;
    }

    public File getTempFile() {
        return tempFile;
    }

    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
    }
}
