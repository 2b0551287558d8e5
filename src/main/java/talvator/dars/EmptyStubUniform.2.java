package talvator.dars;

public final class EmptyStubUniform {
}
