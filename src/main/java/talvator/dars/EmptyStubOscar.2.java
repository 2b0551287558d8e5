package talvator.dars;

public final class EmptyStubOscar {
}
