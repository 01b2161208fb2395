package io;

/**
 * One file on its way to the storage: the blocks the server still wants.
 */
public class UploadFile {
}
