/*
 * Holds one FileService, exposed through a Lombok-generated getter and setter.
 */
package com.lorrato.common.file;

import lombok.Data;

@Data
public class FileServiceFactory {
    private FileService fileService;
}
