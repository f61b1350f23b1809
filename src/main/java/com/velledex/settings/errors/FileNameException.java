package com.velledex.settings.errors;

public class FileNameException extends Exception {

    public FileNameException(String message) {
        super(message);
    }
}
