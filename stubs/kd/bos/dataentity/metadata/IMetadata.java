// Stand-in for the host platform's metadata API: anything with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
