/*
 * Wraps a collection of FileInfo entries. The no-argument constructor starts with an empty
 * ArrayList, while the other keeps the given collection as passed, null included.
 */
package br.jus.trt3.nativemessaging.messages;

import java.util.ArrayList;
import java.util.Collection;

public class FilesInfo {
    
    public FilesInfo() {
    }
    
    public FilesInfo(Collection<FileInfo> arquivos) {
        this.arquivos = arquivos;
    }
    
    private Collection<FileInfo> arquivos = new ArrayList<FileInfo>();

    public Collection<FileInfo> getArquivos() {
        return arquivos;
    }

    public void setArquivos(Collection<FileInfo> arquivos) {
        this.arquivos = arquivos;
    }

}
