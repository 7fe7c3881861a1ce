package com.teldefen.project_func.struct;

/**
 * size is expressed in unit. bytes holds the byte count as a float.
 */
public class StorageSize {
    public String unit; // B, KB, MB or GB
    public float size;
    public float bytes; // the raw size
}
