package talvator.dars;

public final class EmptyStubEcho {
}
