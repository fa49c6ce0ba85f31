package br.jus.trt3.nativemessaging.messages;

import java.io.File;

/**
 * Arquivo escolhido pelo usuário, como enviado à extensão (LISTFILES, VALIDAPKCS11).
 * Guarda só Strings e o enum: o Gson não consegue refletir em java.io.File no Java 17.
 */
public class FileInfo {

    private String name;
    private String absolutePath;
    private FileContentType type = FileContentType.UNKNOWN;

    public FileInfo(File file) {
        this.name = file.getName();
        this.absolutePath = file.getAbsolutePath();
    }

    public void setType(FileContentType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "FileInfo [name=" + name + ", absolutePath=" + absolutePath + ", type=" + type + "]";
    }
}
