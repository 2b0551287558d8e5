package talvator.dars;

public final class EmptyStubXray {
}
