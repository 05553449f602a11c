/*
 * Declares a public no-argument testCode method whose body does nothing.
 */
package ai.ixritra.internal.common;

public class ClientCode {
    public void testCode(){
    }
}
