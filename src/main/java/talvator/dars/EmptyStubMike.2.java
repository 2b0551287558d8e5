package talvator.dars;

public final class EmptyStubMike {
}
