// Stand-in for the EM server's generated Thrift type LoadAuthEntityKeysResponse; IClient names it in a signature only.
package com.zaldetra.ctmem.thrift;

public class LoadAuthEntityKeysResponse {
}
