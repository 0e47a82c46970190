/*
 * Stand-in for the native libraries that VM.java loads (cvm, vmchannel and vmchannel_dalvik) and
 * for the peer VM, none of which can be had here. The build links this one object under the three
 * names, so that all natives share its queues.
 *
 * Each channel has two FIFO queues of message objects: 17, the sink, holds what this side sends;
 * 34, the source, what this side reads. launchCVM is not a VM: it prints its argument vector, then
 * serves as the peer, answering the control requests on channel 0 and sending every plain message
 * back on its channel.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define SINK 17

typedef struct node {
    jobject message;
    struct node *next;
} node;

typedef struct queue {
    node *head, *tail;
    int size;
} queue;

typedef struct channel {
    int id;
    queue sink, source;
    struct channel *next;
} channel;

static channel *channels;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t added = PTHREAD_COND_INITIALIZER;

/* The callers hold the lock. */
static channel **find(int id) {
    channel **c = &channels;
    while (*c != NULL && (*c)->id != id) {
        c = &(*c)->next;
    }
    return c;
}

static queue *queue_of(int id, int type) {
    channel *c = *find(id);
    return c == NULL ? NULL : type == SINK ? &c->sink : &c->source;
}

static jobject take(queue *q) {
    node *n = q->head;
    jobject message = n->message;
    q->head = n->next;
    if (q->head == NULL) {
        q->tail = NULL;
    }
    q->size--;
    free(n);
    return message;
}

static void empty(JNIEnv *env, queue *q) {
    while (q->head != NULL) {
        (*env)->DeleteGlobalRef(env, take(q));
    }
}

/* A message for a channel that does not exist is dropped. */
static void add(JNIEnv *env, int id, int type, jobject message) {
    pthread_mutex_lock(&lock);
    queue *q = queue_of(id, type);
    if (q != NULL) {
        node *n = malloc(sizeof *n);
        n->message = (*env)->NewGlobalRef(env, message);
        n->next = NULL;
        if (q->tail != NULL) {
            q->tail->next = n;
        } else {
            q->head = n;
        }
        q->tail = n;
        q->size++;
        pthread_cond_broadcast(&added);
    }
    pthread_mutex_unlock(&lock);
}

static jobject new_message(JNIEnv *env, jint type, jint priority, jint id, jint messageID,
                           jbyteArray data) {
    jclass cls = (*env)->FindClass(env, "com/oracle/cvm/channel/impl/VMMessageImpl");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIII[B)V");
    return (*env)->NewObject(env, cls, init, type, priority, id, messageID, data);
}

static jint header_field(JNIEnv *env, jobject header, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, header);
    return (*env)->CallIntMethod(env, header, (*env)->GetMethodID(env, cls, getter, "()I"));
}

/* Clears the calling thread's interrupt, the way a wait that ends on it does. */
static jboolean interrupted(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jboolean result = (*env)->CallStaticBooleanMethod(
        env, thread, (*env)->GetStaticMethodID(env, thread, "interrupted", "()Z"));
    (*env)->DeleteLocalRef(env, thread);
    return result;
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_createChannel(JNIEnv *env, jclass cls,
                                                                      jint id) {
    pthread_mutex_lock(&lock);
    if (*find(id) == NULL) {
        channel *c = calloc(1, sizeof *c);
        c->id = id;
        c->next = channels;
        channels = c;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_deleteChannel(JNIEnv *env, jclass cls,
                                                                      jint id) {
    pthread_mutex_lock(&lock);
    channel **link = find(id);
    channel *c = *link;
    if (c != NULL) {
        *link = c->next;
        empty(env, &c->sink);
        empty(env, &c->source);
        free(c);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_addMessageToChannel(
    JNIEnv *env, jclass cls, jint id, jint type, jobject message) {
    add(env, id, type, message);
}

/*
 * Waits until the queue holds a message and takes it. When the waiting thread is interrupted, the
 * wait ends with an empty plain message of the channel, as the reader never gets null.
 */
JNIEXPORT jobject JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_removeMessageFromChannel(
    JNIEnv *env, jclass cls, jint id, jint type) {
    jobject message = NULL;
    pthread_mutex_lock(&lock);
    for (;;) {
        queue *q = queue_of(id, type);
        if (q != NULL && q->head != NULL) {
            message = take(q);
            break;
        }
        if (interrupted(env)) {
            break;
        }
        /* Wakes at least every 20 ms to see an interrupt. */
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 20000000;
        if (until.tv_nsec >= 1000000000) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000;
        }
        pthread_cond_timedwait(&added, &lock, &until);
    }
    pthread_mutex_unlock(&lock);
    if (message == NULL) {
        return new_message(env, 0, 0, id, 0, (*env)->NewByteArray(env, 0));
    }
    jobject result = (*env)->NewLocalRef(env, message);
    (*env)->DeleteGlobalRef(env, message);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_peekMessageFromChannel(
    JNIEnv *env, jclass cls, jint id, jint type) {
    jobject message = NULL;
    pthread_mutex_lock(&lock);
    queue *q = queue_of(id, type);
    if (q != NULL && q->head != NULL) {
        message = (*env)->NewLocalRef(env, q->head->message);
    }
    pthread_mutex_unlock(&lock);
    return message;
}

JNIEXPORT jint JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_sizeOfChannel(JNIEnv *env, jclass cls,
                                                                      jint id, jint type) {
    pthread_mutex_lock(&lock);
    queue *q = queue_of(id, type);
    jint size = q == NULL ? 0 : q->size;
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_clearChannel(JNIEnv *env, jclass cls,
                                                                     jint id, jint type) {
    pthread_mutex_lock(&lock);
    queue *q = queue_of(id, type);
    if (q != NULL) {
        empty(env, q);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_VM_redirectStdOutErr(JNIEnv *env, jclass cls, jstring fn) {
    const char *name = (*env)->GetStringUTFChars(env, fn, NULL);
    int fd = open(name, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd < 0) {
        perror(name);
    } else {
        fflush(stdout);
        fflush(stderr);
        dup2(fd, STDOUT_FILENO);
        dup2(fd, STDERR_FILENO);
        close(fd);
    }
    (*env)->ReleaseStringUTFChars(env, fn, name);
}

/*
 * The peer's answer to a message that this side sent on channel id: a control request on channel
 * 0 (create 34, start listening 68, stop listening 102, delete 136 but not of channel 0) is
 * confirmed with its type + 17 and the same channel id; a plain message goes back as it is.
 */
static void answer(JNIEnv *env, int id, jobject message) {
    jclass cls = (*env)->GetObjectClass(env, message);
    jobject header = (*env)->CallObjectMethod(
        env, message,
        (*env)->GetMethodID(env, cls, "getHeader", "()Lcom/oracle/cvm/channel/VMMessageHeader;"));
    jint type = header_field(env, header, "getType");
    if (type != 0) {
        jint channelID = header_field(env, header, "getChannelID");
        if (id != 0 || !(type == 34 || type == 68 || type == 102
                         || (type == 136 && channelID != 0))) {
            return;
        }
        message = new_message(env, type + 17, header_field(env, header, "getPriority"), channelID,
                              header_field(env, header, "getMessageID"), NULL);
    }
    add(env, id, 34, message);
}

static channel *with_sink_message(void) {
    channel *c = channels;
    while (c != NULL && c->sink.head == NULL) {
        c = c->next;
    }
    return c;
}

JNIEXPORT jint JNICALL
Java_com_oracle_cvm_channel_VM_launchCVM(JNIEnv *env, jclass cls, jobjectArray args) {
    jsize count = (*env)->GetArrayLength(env, args);
    flockfile(stdout);
    printf("launchCVM:");
    for (jsize i = 0; i < count; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, args, i);
        const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
        printf(" %s", text);
        (*env)->ReleaseStringUTFChars(env, arg, text);
        (*env)->DeleteLocalRef(env, arg);
    }
    printf("\n");
    fflush(stdout);
    funlockfile(stdout);

    /* Serves as the peer until the process ends. */
    for (;;) {
        channel *c;
        pthread_mutex_lock(&lock);
        while ((c = with_sink_message()) == NULL) {
            pthread_cond_wait(&added, &lock);
        }
        int id = c->id;
        jobject message = take(&c->sink);
        pthread_mutex_unlock(&lock);

        (*env)->PushLocalFrame(env, 16);
        answer(env, id, message);
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteGlobalRef(env, message);
    }
    return 0;
}
