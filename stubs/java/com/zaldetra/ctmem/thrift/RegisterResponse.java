// Stand-in for the EM server's generated Thrift type RegisterResponse; IClient names it in a signature only.
package com.zaldetra.ctmem.thrift;

public class RegisterResponse {
}
