// Stand-in for the EM server's generated protobuf type Folder; IClient names Folder.FolderData in signatures only.
package com.zaldetra.ctmem;

public final class Folder {
    public static final class FolderData {
    }
}
