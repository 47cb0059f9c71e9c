/*
 * Pairs an input file with an output file that can be replaced later, and checks both before use.
 * valid() requires the input to exist and the output to be set. It creates the output as an empty
 * file when absent and rejects it when it exists but cannot be written. equals and hashCode use
 * both files, so changing the output through setOutputFile changes the hash; do not do so while
 * the object sits in a hash-based collection.
 */
package com.zenritia.consigno.api.utils;

import java.io.File;

public class InputOutputFile {
    
    private final File inputFile;
    private File outputFile;
    public InputOutputFile(File anInputFile, File anOutputFile) {
        inputFile = anInputFile;
        outputFile = anOutputFile;
    }
    
    @Override
    public String toString() {
        return "InputOutputFile [inputFile=" + inputFile + ", outputFile=" + outputFile + "]";
    }

    public File getInputFile() {
        return inputFile;
    }
    public File getOutputFile() {
        return outputFile;
    }
    
    /**
     * Validate the file information states.
     * 
     * This ensures that the containing data are 'usable'. Will try to create any missing output file if necessary (when permissions allow).
     * 
     * @throws Exception
     */
    public void valid() throws Exception {
        if(inputFile==null || !inputFile.exists()) { throw new Exception("The input file is invalid or does not exist."); }
        if(outputFile!=null) {
            // createNewFile returns false if the file appeared meanwhile or could not be made, and
            // either case throws with the permissions message. It can also throw IOException, for
            // example when the parent directory is missing.
            if(!outputFile.exists() && !outputFile.createNewFile()) {
                throw new Exception("We do not have the permissions to create the output file: "+outputFile.getAbsolutePath());
            } else {
                // Reached both for a pre-existing output and for one just created, so either one
                // must be writable.
                if(outputFile.exists() && !outputFile.canWrite()) {
                    throw new Exception("The output file "+outputFile.getAbsolutePath()+" already exists and we do not have the permissions to overwrite it.");
                }
            }
        } else {
            throw new Exception("The output file is invalid or does not exist.");
        }
    }
    
    public void setOutputFile(File aFile) {
        outputFile = aFile;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-based mix, where a null field adds 0; this matches equals, which
        // treats two nulls as equal.
        result = prime * result + ((inputFile == null) ? 0 : inputFile.hashCode());
        result = prime * result + ((outputFile == null) ? 0 : outputFile.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        InputOutputFile other = (InputOutputFile) obj;
        if (inputFile == null) {
            if (other.inputFile != null) return false;
        } else if (!inputFile.equals(other.inputFile)) return false;
        if (outputFile == null) {
            if (other.outputFile != null) return false;
        } else if (!outputFile.equals(other.outputFile)) return false;
        return true;
    }
    
}
